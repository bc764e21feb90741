/*
 * Receives broadcasts but does nothing with them, since onReceive is empty.
 */
package com.valtania.gendaphool.badshah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
