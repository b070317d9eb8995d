// Stand-in for the native core's Java bridge: the native library is not part of this SDK.
package com.brilavan.core.kinetic.jni;

public class PvpNative {
    public interface PvpResponseCallback {
    }

    private static PvpResponseCallback callback;

    public static void setPvpResponseCallback(PvpResponseCallback cb) { callback = cb; }
}
