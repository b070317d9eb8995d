// Stand-in for the native core's ad-manager bridge: the native library is not part of this SDK.
package com.brilavan.ad.common;

public class ADManagerNative {
    public static void openResult(String name, int result) {}
}
