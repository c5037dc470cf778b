/*
 * Stand-in for the maker's notch library, which is not available here. It reads the real display
 * cutout of the window's display (API 29 and up; below that there is no cutout). Only the members
 * that this library calls.
 */
package com.tds.common.notch;

import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

public class NotchTools {
    private static final NotchTools FULL_SCREEN_TOOLS = new NotchTools();

    public static NotchTools getFullScreenTools() {
        return FULL_SCREEN_TOOLS;
    }

    /** Copies of the cutout's bounding rects, empty without a cutout. */
    public List<Rect> getNotchRectList(Window window) {
        List<Rect> rects = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DisplayCutout cutout = window.getWindowManager().getDefaultDisplay().getCutout();
            if (cutout != null) {
                for (Rect rect : cutout.getBoundingRects()) {
                    rects.add(new Rect(rect));
                }
            }
        }
        return rects;
    }

    public int getNotchWidth(Window window) {
        Rect rect = getFirstNotchRect(window);
        return rect == null ? 0 : rect.width();
    }

    public int getNotchHeight(Window window) {
        Rect rect = getFirstNotchRect(window);
        return rect == null ? 0 : rect.height();
    }

    public boolean isNotchScreen(Window window) {
        return getFirstNotchRect(window) != null;
    }

    private Rect getFirstNotchRect(Window window) {
        List<Rect> rects = getNotchRectList(window);
        return rects.isEmpty() ? null : rects.get(0);
    }
}
