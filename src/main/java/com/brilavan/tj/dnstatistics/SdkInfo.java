package com.brilavan.tj.dnstatistics;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.tj.dnstatistics.network.PreferenceStore;
import com.brilavan.tj.dnstatistics.tracking.EventTracker;

import java.util.UUID;

/**
 * The app and device facts sent with every batch. Fixed facts are read once by initialize; ids
 * that may arrive later are read on each call.
 */
public class SdkInfo {
    /**
     * Created on the first getInstance, with no locking.
     */
    private static SdkInfo instance;

    public int isWifi = 0;
    public String idfa = "";
    public String uuid = "";
    /**
     * Stays "0" until initialize reads the launch flag.
     */
    public String isNewUser = "0";
    public String appid = "";
    public String channel = "";
    public String subChannel = "";
    public String pid = "";
    public String ver = "";
    public String os = "android";
    /**
     * These device fields are read when the instance is created, not in initialize.
     */
    public String osVersion = Build.VERSION.RELEASE;
    public String brand = Build.BRAND;
    public String model = Build.MODEL;
    public String country = "";
    public String pn = "";
    public int retryTimes = 0;

    public static SdkInfo getInstance() {
        if (instance == null) {
            instance = new SdkInfo();
        }
        return instance;
    }

    private SdkInfo() {
    }

    public void initialize() {
        // One uuid per install, kept in PrefsUtil. If Utils has no context yet, it is not stored
        // and the next run makes a new one.
        uuid = PrefsUtil.getString("_DN_STATISTICS_UUID", "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            PrefsUtil.putString("_DN_STATISTICS_UUID", uuid);
        }
        // The launch time is recorded before the flag is read.
        EventTracker.getInstance().recordLaunchTime();
        isNewUser = EventTracker.getInstance().getLaunchFlag();
        // Only Wi-Fi counts as 1; no network and mobile both give 0.
        isWifi = Utils.get_net_state() == 1 ? 1 : 0;
        // Read once here. Later changes are not seen until initialize runs again.
        appid = Utils.get_appid();
        channel = Utils.getChannel();
        subChannel = Utils.getSubChannel();
        pid = Utils.get_prjid();
        ver = Utils.get_app_ver();
        country = Utils.getCountry();
        pn = Utils.get_package_name();
    }

    /**
     * From here on, every getter reads on each call, so values that arrive after initialize are
     * picked up.
     */
    public String getLsn() { return Utils.get_lsn(); }

    public String getLsnNew() { return Utils.get_c_lsn(); }

    /**
     * Same value as the model field.
     */
    public String getLsnModel() { return Build.MODEL; }

    public String getBuyId() { return Utils.getBuyID(); }

    public String getBuyAct() { return Utils.getBuyAct(); }

    public String getImei() { return Utils.get_imei(); }

    public String getOaid() { return Utils.get_oaid(); }

    /**
     * Always "". So are getUserTag and getWifiSsid, and isTestEnvironment always answers 0.
     */
    public String getGaid() { return ""; }

    public String getUmid() { return PreferenceStore.getInstance().getUmengZid(EventTracker.getInstance().context); }

    public String getLoginId() { return PreferenceStore.getInstance().getLoginId(); }

    public String getAndroidId() { return Utils.get_androidid(); }

    public String getUserTag() { return ""; }

    public int isTestEnvironment() { return 0; }

    public String getCity() { return PreferenceStore.getInstance().city; }

    public String getIp() { return PreferenceStore.getInstance().ip; }

    public String getWifiSsid() { return ""; }

    public String getCarrier() {
        // This is EventTracker's context. If it is null, the call below throws and the catch
        // answers "".
        Context context = EventTracker.getInstance().context;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Name of the registered network operator; "" when there is none, such as with no SIM.
            return tm == null ? "" : tm.getNetworkOperatorName();
        } catch (Throwable e) {
            return "";
        }
    }

    public String getMac() { return Utils.get_mac(); }
}
