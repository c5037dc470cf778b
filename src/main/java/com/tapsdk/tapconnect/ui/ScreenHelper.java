/*
 * Compares the screen's size in dp with a design size whose sides swap with orientation, giving
 * one ratio per axis. Orientation is taken from the pixel width and height, not from the
 * configuration.
 */
package com.tapsdk.tapconnect.ui;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Scales sizes given for a 360 x 800 dp design screen (800 x 360 in landscape) to this screen.
 */
public class ScreenHelper {
    private static final float DESIGN_SHORT_SIDE = 360; // dp
    private static final float DESIGN_LONG_SIDE = 800; // dp

    public static float getMinScale() {
        // The smaller ratio keeps anything scaled by it inside both dimensions.
        return Math.min(getScaleX(), getScaleY());
    }

    public static float getScaleY() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float designHeight = isLandscape(metrics) ? DESIGN_SHORT_SIDE : DESIGN_LONG_SIDE;
        // For example, 2400 px at density 3 is 800 dp, so a portrait 1080 x 2400 screen gives a
        // scaleY of 1.0. Its scaleX is 360 / 360, also 1.0.
        return metrics.heightPixels / metrics.density / designHeight;
    }

    private static float getScaleX() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float designWidth = isLandscape(metrics) ? DESIGN_LONG_SIDE : DESIGN_SHORT_SIDE;
        return metrics.widthPixels / metrics.density / designWidth;
    }

    private static boolean isLandscape(DisplayMetrics metrics) {
        return metrics.widthPixels > metrics.heightPixels;
    }
}
