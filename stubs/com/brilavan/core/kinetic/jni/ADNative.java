// Stand-in for the native core's ad bridge: the native library is not part of this SDK.
package com.brilavan.core.kinetic.jni;

public class ADNative {
    public static void forceUpdateADCfg() {}

    public static String getADCache(String position, int width, int height, int rate, int bidFloor, int flag) { return ""; }

    public static boolean isBannerVisible() { return false; }

    public static void nativeEventChanged(String status) {}

    public static void nativeLockStatusChange(int id, int lockStatus) {}

    public static void nativeSetSourceItemStatus(int id, int code) {}

    public static String nativegetPositionType(String positionId) { return ""; }
}
