package com.valtania.gendaphool.badshah;

import android.content.Context;
import android.content.Intent;

/**
 * Intents for sharing the app.
 */
public final class ShareIntents {

    private ShareIntents() {}

    /**
     * A chooser for sending a short plain text about the app.
     */
    public static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text));
        return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
    }
}
