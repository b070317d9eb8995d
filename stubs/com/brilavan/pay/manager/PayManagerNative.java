// Stand-in for the native core's payment bridge: the native library is not part of this SDK.
package com.brilavan.pay.manager;

import java.util.Map;

public class PayManagerNative {
    public static void nativeInsertFeeInfo(int payType, String feeInfo) {}

    public static void nativeOnGotInventoryFinish(Map<String, String> order) {}
}
