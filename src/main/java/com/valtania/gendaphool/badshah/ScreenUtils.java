package com.valtania.gendaphool.badshah;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen sizes from the device configuration.
 */
public final class ScreenUtils {

    private ScreenUtils() {}

    /**
     * True when the screen is wider than its smallest width, as in landscape.
     */
    public static boolean shouldAdjustColumns(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.screenWidthDp > configuration.smallestScreenWidthDp;
    }

    /**
     * The smallest screen width in pixels.
     */
    public static int getSmallestScreenWidth(Context context) {
        return Math.round(context.getResources().getConfiguration().smallestScreenWidthDp
                * context.getResources().getDisplayMetrics().density);
    }
}
