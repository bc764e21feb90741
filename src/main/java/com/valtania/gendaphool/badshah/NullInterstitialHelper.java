/*
 * Interstitial helper whose loaded, enabled and show checks all return false and whose reset is
 * empty.
 */
package com.valtania.gendaphool.badshah;

import android.app.Activity;

/** An interstitial helper that does nothing */

public final class NullInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected final int getPriority() {
        // Takes the shared default priority, like AppBrainInterstitialHelper.
        return InterstitialConstants.DEFAULT_PRIORITY;
    }

    @Override
    protected final void reset() {}
    
    @Override
    protected final boolean isLoaded() {
        return false;
    }
    
    @Override
    protected final boolean canShow(Activity activity) {
        return false;
    }
    
    @Override
    protected final boolean isEnabled() {
        return false;
    }
    
    /**
     * No providerName override here, so the base class decides it.
     */
    @Override
    protected final boolean shouldShow(Activity activity) {
        return false;
    }

}
