/*
 * Interstitial helper that reports the provider name "appbrain", while every loaded, enabled and
 * show check returns false and reset does nothing.
 */
package com.valtania.gendaphool.badshah;

import android.app.Activity;

/** Dummy implementation that does nothing. */

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected final int getPriority() {
        // Takes the shared default priority rather than a value of its own.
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
    
    @Override
    protected final boolean shouldShow(Activity activity) {
        return false;
    }
    
    /**
     * Unlike NullInterstitialHelper, this class overrides providerName.
     */
    @Override
    public final String providerName() {
        return "appbrain";
    }
}
