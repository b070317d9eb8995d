// Stand-in for the Umeng SDK's UMConfigure: Umeng is not part of this SDK.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    /**
     * No Umeng, so no id.
     */
    public static String getUmengZID(Context context) { return null; }
}
