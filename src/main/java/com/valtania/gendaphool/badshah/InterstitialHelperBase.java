package com.valtania.gendaphool.badshah;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers.
 */
public abstract class InterstitialHelperBase {

    protected abstract int getPriority();

    protected abstract void reset();

    protected abstract boolean isLoaded();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isEnabled();

    protected abstract boolean shouldShow(Activity activity);

    /**
     * The name of the ad provider.
     */
    public String providerName() {
        return "null";
    }
}
