// Stand-in for the native core's channel-config bridge: the native library is not part of this SDK.
package com.brilavan.core.kinetic.jni;

/**
 * No channel config: every value is "".
 */
public class MmChnlManager {
    public static String getValueForKey(String key) { return ""; }

    public static String nativeGetValue(String key) { return ""; }

    public static String getCLogin() { return ""; }
}
