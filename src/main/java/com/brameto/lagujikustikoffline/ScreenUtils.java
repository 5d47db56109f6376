/*
 * Static helpers that answer from the context's current configuration and from the display's real
 * size. Neither helper keeps any state.
 */
package com.brameto.lagujikustikoffline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen orientation and size.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @return The width in pixels the display has in portrait, that is its shorter side
     */
    @SuppressWarnings("deprecation")
    public static int getPortraitWidth(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the whole display, with no system bars subtracted.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);

        // The shorter side is the portrait width whatever the current rotation: a 1080 by 1920
        // display gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
