package com.brilavan.core.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AppUtil {
    /**
     * Returns the application's meta-data value as a string, or "" when it is missing.
     */
    public static String getMetaValue(Context context, String key) {
        if (context == null || key == null) {
            return "";
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Non-string values such as integers or booleans come back as their String.valueOf
            // text, e.g. 123 as "123".
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns a / b rounded half-up to the given number of decimal places, e.g. (1080, 1920, 1)
     * gives 0.6. A zero divisor gives 0.
     */
    public static double getScale(int a, int b, int decimals) {
        if (b == 0) {
            return 0;
        }
        // Rounds half-up at the given scale, e.g. (1, 3, 2) gives 0.33 and (2, 3, 2) gives 0.67.
        return new BigDecimal(a).divide(new BigDecimal(b), decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
