package com.valtania.gendaphool.badshah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private NetworkUtils() {}

    /**
     * True when the device has a connected network. Callers pass no Context, so the application
     * comes from ActivityThread.currentApplication(), reached by reflection as it is not public.
     */
    static boolean isOnline() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
            NetworkInfo info = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
