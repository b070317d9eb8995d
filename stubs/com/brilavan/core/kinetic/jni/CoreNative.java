// Stand-in for the native core's Java bridge: the native library is not part of this SDK.
package com.brilavan.core.kinetic.jni;

import app.sdk.core.CoreManager;
import app.update.ui.UpdateManager;

import com.brilavan.core.common.utils.LogUtil;

import java.util.HashMap;

/**
 * Callback setters keep the callback; getters answer "" (no value), 0 or false (the A flag -1);
 * reward and jump calls are logged; showUpdate hands the update map to UpdateManager; everything
 * else does nothing.
 */
public class CoreNative {
    public interface HBResponseCallback {
    }

    public interface GameConfigResponseCallback {
    }

    public interface ResponseUserDataCallBack {
    }

    public interface UpdateCallback {
    }

    private static HBResponseCallback hbResponseCallback;
    private static GameConfigResponseCallback gameConfigResponseCallback;
    private static ResponseUserDataCallBack responseUserDataCallBack;
    private static UpdateCallback updateCallback;

    public static void setHbResponseCallBack(HBResponseCallback callback) { hbResponseCallback = callback; }

    public static void setOnNewConfigFectched(GameConfigResponseCallback callback) { gameConfigResponseCallback = callback; }

    public static void setResponseUserDataCallBack(ResponseUserDataCallBack callback) { responseUserDataCallBack = callback; }

    public static void setUpdateCallBack(UpdateCallback callback) { updateCallback = callback; }

    public static void init() {}

    public static void setLogFlag(int flag) {}

    public static void nativeSetActive(int active) {}

    public static void showUpdate(HashMap<String, String> params) {
        UpdateManager.getManager().checkUpdate(params, CoreManager.getInstance2().getActivity(), true);
    }

    public static void reportUserData(String userData) {}

    public static void getReportUserData() {}

    public static void forceUpdateMMData() {}

    public static void nativeInitNetMMC() {}

    public static void nativeUpdateADCfg() {}

    public static String nativeGetADCfg() { return ""; }

    public static String nativeGetXYXCfg() { return ""; }

    public static String nativeGetMMChl() { return ""; }

    public static String nativeGetConfigValue(String key) { return ""; }

    /**
     * No word list: the text comes back unchanged.
     */
    public static String nativeWordFilter(String text) { return text; }

    public static void nativeWordFilterUpdate() {}

    public static void nativeGetGameParam(int type) {}

    public static void nativeRewardFunc(String param) { LogUtil.i("CoreNative", "reward " + param); }

    public static void nativeJumpFunc(String param) { LogUtil.i("CoreNative", "jump " + param); }

    public static void gameSystemBind(String token, String accountId, String nick, String avatar, String roleId, int level) {}

    public static void gameSystemLogin(int result, String message, String userId, String roleId, String roleName, int level, int type, int changeServId, int flag, String servId, String platTag, String verifyToken, String accToken) {}

    public static void gameSystemReport(int reportType, String servId, int platId, int gameId, int version, String time, String openId, String extra) {}

    // Values only the native core knew, read through Utils.

    public static String nativeGetAppId() { return ""; }

    public static String nativeGetPrjId() { return ""; }

    public static String nativeGetChannel() { return ""; }

    public static String nativeGetSubChannel() { return ""; }

    public static String nativeGetLsn() { return ""; }

    public static String nativeGetCLsn() { return ""; }

    public static String nativeGetImei() { return ""; }

    public static String nativeGetOaid() { return ""; }

    public static String nativeGetDdCfg(String url, String defKey) { return ""; }

    public static String nativeGetDB() { return ""; }

    /**
     * No flag from a native core: -1. 0 would block splash ads (SplashAdManager) and 1-5 gate
     * launch reports (TrackStrategy); -1 does neither.
     */
    public static int nativeGetAFlag() { return -1; }

    public static boolean nativeIsSubPack() { return false; }
}
