// Stand-in for the vivo union SDK (sign-in and billing): the vendor SDK is not part of this build.
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brilavan.core.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * No vivo account is signed in, nothing is paid, the real-name state is unknown and there are no
 * missed orders. Only a test's own call (the "ForTest" members) signs an account in, pays, or
 * leaves a missed order. Answers reach the callbacks on the main thread, as the SDK's do.
 */
public class VivoUnionSDK {
    private static final String TAG = "vivo-union";
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static VivoAccountCallback accountCallback;
    private static MissOrderEventHandler missOrderHandler;
    private static String openId;
    private static String authToken;
    private static boolean paid;
    private static Boolean realName;
    private static int age;
    private static int transCount;
    private static VivoRoleInfo roleInfo;
    private static final List<OrderResultInfo> missedOrders = new ArrayList<>();
    private static final List<String> completedOrders = new ArrayList<>();

    /**
     * This stub only logs, while the SDK initialises itself for the app id.
     */
    public static void initSdk(Context context, String appId, boolean debug, VivoConfigInfo info) {
        LogUtil.i(TAG, "initSdk " + appId + " passPrivacy=" + info.passPrivacy);
    }

    public static void onPrivacyAgreed(Context context) {
        LogUtil.i(TAG, "onPrivacyAgreed");
    }

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        accountCallback = callback;
    }

    public static void registerMissOrderEventHandler(Context context, MissOrderEventHandler handler) {
        missOrderHandler = handler;
    }

    /**
     * Signs in the test's account if one was given, otherwise the sign-in is cancelled.
     */
    public static void login(Activity activity) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (accountCallback == null) {
                    return;
                }
                if (openId != null) {
                    accountCallback.onVivoAccountLogin("player", openId, authToken);
                } else {
                    accountCallback.onVivoAccountLoginCancel();
                }
            }
        });
    }

    public static void getRealNameInfo(Activity activity, final VivoRealNameInfoCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (openId != null && realName != null) {
                    callback.onGetRealNameInfoSucc(realName, age);
                } else {
                    callback.onGetRealNameInfoFailed();
                }
            }
        });
    }

    public static void getChannelInfo(final ChannelInfoCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onReadResult("");
            }
        });
    }

    /**
     * Hands the signed-in account's orders that were paid but not reported complete to the
     * missed-order handler.
     */
    public static void queryMissOrderResult(final String forOpenId) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (missOrderHandler != null && forOpenId != null && forOpenId.equals(openId)) {
                    missOrderHandler.process(new ArrayList<>(missedOrders));
                }
            }
        });
    }

    public static void reportOrderComplete(List<String> transNos, boolean multi) {
        for (String transNo : transNos) {
            completedOrders.add(transNo);
            for (int i = missedOrders.size() - 1; i >= 0; i--) {
                if (missedOrders.get(i).getTransNo().equals(transNo)) {
                    missedOrders.remove(i);
                }
            }
        }
    }

    /**
     * Pays only for a signed-in account after a test's payForTest; otherwise the player leaves the
     * checkout unpaid (-1).
     */
    public static void payV2(Activity activity, VivoPayInfo info, final VivoPayCallback callback) {
        // This stub shows no checkout screen, while the SDK's payV2 does.
        final String cpOrderNo = info.toMapParams().get("cpOrderNumber");
        final String amount = info.toMapParams().get("orderAmount");
        final boolean pays = paid && openId != null;
        paid = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                String transNo = pays ? "vivo" + (++transCount) : "";
                callback.onVivoPayResult(pays ? 0 : -1, new OrderResultInfo(cpOrderNo, amount, transNo));
            }
        });
    }

    /**
     * No exit screen to confirm: the player stays in the game.
     */
    public static void exit(Activity activity, final VivoExitCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onExitCancel();
            }
        });
    }

    public static void reportRoleInfo(VivoRoleInfo info) {
        roleInfo = info;
    }

    // ---- test-facing: only a test's own call changes the defaults above ----

    public static void signInForTest(String id, String token) {
        openId = id;
        authToken = token;
    }

    /** The next payment of the signed-in account succeeds. */
    public static void payForTest() {
        paid = true;
    }

    public static void setRealNameForTest(boolean isRealName, int userAge) {
        realName = isRealName;
        age = userAge;
    }

    public static void addMissedOrderForTest(OrderResultInfo order) {
        missedOrders.add(order);
    }

    public static List<String> completedOrders() {
        return completedOrders;
    }

    public static VivoRoleInfo reportedRole() {
        return roleInfo;
    }

    public static void resetForTest() {
        openId = null;
        authToken = null;
        paid = false;
        realName = null;
        roleInfo = null;
        missedOrders.clear();
        completedOrders.clear();
    }
}
