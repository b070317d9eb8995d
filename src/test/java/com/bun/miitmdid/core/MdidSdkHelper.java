package com.bun.miitmdid.core;

import android.content.Context;

/**
 * Test fixture: the MSA SDK's entry; answers at once with the OAID set by the test.
 */
public class MdidSdkHelper {
    public static String oaid = "";

    public static int InitSdk(Context context, boolean log, IIdentifierListener listener) {
        // Answers at once, always as supported; the supplier reads oaid when asked.
        listener.OnSupport(true, () -> oaid);
        return 0;
    }
}
