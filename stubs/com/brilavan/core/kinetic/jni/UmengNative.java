// Stand-in for the native core's Umeng statistics bridge: the native library is not part of this SDK.
package com.brilavan.core.kinetic.jni;

import com.brilavan.core.common.utils.LogUtil;

import java.util.Map;

/**
 * Events are only logged.
 */
public class UmengNative {
    public static void init() {}

    public static void event(String eventId) {
        LogUtil.i("UmengNative", "event " + eventId);
    }

    public static void event(String eventId, Map<String, ?> params) {
        LogUtil.i("UmengNative", "event " + eventId + " " + params);
    }
}
