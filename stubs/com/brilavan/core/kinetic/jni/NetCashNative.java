// Stand-in for the native core's Java bridge: the native library is not part of this SDK.
package com.brilavan.core.kinetic.jni;

public class NetCashNative {
    public interface NetCashResponseCallback {
    }

    private static NetCashResponseCallback callback;

    public static void setNetCashResponseCallback(NetCashResponseCallback cb) { callback = cb; }
}
