package com.brilavan.core.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtils {
    /**
     * The display size in pixels as the context's resources report it, so it follows the current
     * orientation.
     */
    public static ScreenInfo getScreenInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width first; the two swap when the device rotates.
        return new ScreenInfo(dm.widthPixels, dm.heightPixels);
    }
}
