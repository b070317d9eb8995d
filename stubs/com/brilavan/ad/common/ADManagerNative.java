// Stand-in for the native core's ad-manager bridge: the native library is not part of this SDK.
package com.brilavan.ad.common;

import com.brilavan.core.common.utils.LogUtil;

/**
 * What the native core is told is only logged, under the tag "ADManagerNative".
 */
public class ADManagerNative {
    public static void openResult(String name, int result) {
        LogUtil.i("ADManagerNative", "openResult " + result + " " + name);
    }

    public static void onAdEvent(String event, String info) {
        LogUtil.i("ADManagerNative", event + " " + info);
    }
}
