/*
 * Answers connectivity questions from the active network's NetworkInfo. All three checks share one
 * lookup, and each returns false when there is no active network. The context comes by reflection,
 * so callers need none.
 */
package com.brameto.lagujikustikoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks. Callers pass no context, so the application context is taken from the
 * process's ActivityThread, which every app process has once its application is created.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    static Context getAppContext() {
        try {
            // currentApplication is static, hence invoke(null). Any reflection failure becomes
            // IllegalStateException, so callers see one unchecked error type.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application context", e);
        }
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service and no active network both yield null, which every check below treats as
        // offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** True while a network is connected or connecting. */
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /** True while a network is connected and can pass data. */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only TYPE_WIFI counts, so a connected mobile or other network gives false here while
        // isConnected() gives true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
