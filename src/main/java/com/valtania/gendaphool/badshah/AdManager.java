package com.valtania.gendaphool.badshah;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad services, which are not part of this build: it shows no ad.
 */
public final class AdManager {

    private AdManager() {}

    /**
     * Shows no ad: the banner layout stays empty and is taken out of the layout.
     */
    public static void showBanner(Activity activity, LinearLayout layout) {
        layout.setVisibility(View.GONE);
    }

    /**
     * Nothing to set up without ad services.
     */
    public static void onActivityCreated() {}
}
