package com.valtania.gendaphool.badshah;

/**
 * Constants of the interstitial ad helpers.
 */
public final class InterstitialConstants {

    public static final int DEFAULT_PRIORITY = 0;

    private InterstitialConstants() {}
}
