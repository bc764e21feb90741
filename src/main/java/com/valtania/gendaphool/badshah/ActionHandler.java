package com.valtania.gendaphool.badshah;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Acts on the items of the dashboard's options menu.
 */
public final class ActionHandler {

    private ActionHandler() {}

    /**
     * Returns true only for an item it acts on. The menu holds no such item, so every item is
     * left to the caller.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        return false;
    }
}
