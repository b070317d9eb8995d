// Stand-in for the native core's payment bridge: the native library is not part of this SDK.
package com.brilavan.pay.manager;

import com.brilavan.core.common.utils.LogUtil;

import java.util.Map;

/**
 * What the native core is told is only logged, under the tag "PayManagerNative".
 */
public class PayManagerNative {
    public static void nativeInsertFeeInfo(int payType, String feeInfo) {
        LogUtil.i("PayManagerNative", "nativeInsertFeeInfo " + payType);
    }

    public static void nativeOnGotInventoryFinish(Map<String, String> order) {
        LogUtil.i("PayManagerNative", "nativeOnGotInventoryFinish " + order);
    }
}
