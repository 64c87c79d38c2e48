package com.zendero.faredsong;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Facts about the display that decide how wide the app's grids are.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * @param context Any context of the app
     * @return Whether the device is a tablet: its smallest width is 600dp or more
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width that a grid's columns are measured against: the shorter side of the display, so
     * that it is the same in portrait and in landscape.
     *
     * @param context Any context of the app
     * @return The shorter side of the display, in pixels
     */
    public static int getReferenceWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
