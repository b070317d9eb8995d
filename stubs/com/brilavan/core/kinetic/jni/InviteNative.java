// Stand-in for the native core's Java bridge: the native library is not part of this SDK.
package com.brilavan.core.kinetic.jni;

public class InviteNative {
    public interface InviteResponseCallback {
    }

    private static InviteResponseCallback callback;

    public static void setInviteResponseCallback(InviteResponseCallback cb) { callback = cb; }
}
