/*
 * Stand-in for the UI helpers of the maker's common library, which is not available here. Only the
 * members that this library calls.
 */
package com.tds.common.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class UIUtils {

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The default display's real size in px, system bars included. */
    public static Point getRealScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);
        return point;
    }
}
