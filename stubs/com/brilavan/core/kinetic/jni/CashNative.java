// Stand-in for the native core's Java bridge: the native library is not part of this SDK.
package com.brilavan.core.kinetic.jni;

public class CashNative {
    public interface CashResponseCallback {
    }

    private static CashResponseCallback callback;

    public static void setCashResponseCallback(CashResponseCallback cb) { callback = cb; }
}
