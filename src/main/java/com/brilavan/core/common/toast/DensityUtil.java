package com.brilavan.core.common.toast;

import android.content.Context;

/**
 * Conversions between dp, sp and pixels with the context's display density.
 */
public class DensityUtil {
    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel for non-negative values, e.g. 10dp at density
        // 2.75 gives 28.
        return (int) (dp * density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds the same way, e.g. 28 px at density 2.75 gives 10.
        return (int) (px / density + 0.5f);
    }

    public static float pxToSp(Context context, float px) {
        // Not rounded; scaledDensity includes the user's font scale, so this differs from px2dip
        // when fonts are enlarged.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
