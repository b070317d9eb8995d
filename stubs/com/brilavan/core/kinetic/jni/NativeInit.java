// Stand-in for the native core's Java bridge: the native library is not part of this SDK.
package com.brilavan.core.kinetic.jni;

import com.brilavan.core.common.utils.LogUtil;

public class NativeInit {
    /**
     * Loads nothing: there is no native library to load.
     */
    public static void init(String libKey) {
        LogUtil.d("NativeInit", "no native library to load: " + libKey);
    }
}
