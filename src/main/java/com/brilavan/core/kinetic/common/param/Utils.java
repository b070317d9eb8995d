package com.brilavan.core.kinetic.common.param;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.core.common.utils.Scheduler;
import com.brilavan.core.kinetic.jni.CoreNative;

import app.sdk.core.CoreManager;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Device and app facts. What Android knows is read from it; what only the native core knew
 * (ids, channel, licence numbers, flags) is asked of CoreNative.
 */
public class Utils {
    /**
     * Stays null until setContext. Until then the Android-backed getters answer "" or 0, and
     * PrefsUtil drops writes.
     */
    private static Context context;

    /**
     * Takes the Application, so the stored context outlives every activity.
     */
    public static void setContext(Application app) {
        context = app;
    }

    public static Context getContext() {
        return context;
    }

    // ---- from the native core ----

    public static String get_appid() { return CoreNative.nativeGetAppId(); }

    /**
     * Like get_appid, each of these asks the native core on every call. Nothing is cached on the
     * Java side.
     */
    public static String get_prjid() { return CoreNative.nativeGetPrjId(); }

    public static String getChannel() { return CoreNative.nativeGetChannel(); }

    public static String getSubChannel() { return CoreNative.nativeGetSubChannel(); }

    public static String get_lsn() { return CoreNative.nativeGetLsn(); }

    public static String get_c_lsn() { return CoreNative.nativeGetCLsn(); }

    public static String get_imei() { return CoreNative.nativeGetImei(); }

    public static String get_oaid() { return CoreNative.nativeGetOaid(); }

    public static String get_ddCfg(String url, String defKey) { return CoreNative.nativeGetDdCfg(url, defKey); }

    public static String getDB() { return CoreNative.nativeGetDB(); }

    public static int getAFlag() { return CoreNative.nativeGetAFlag(); }

    public static boolean isSubPack() { return CoreNative.nativeIsSubPack(); }

    // ---- buy channel, as CoreManager.setBuyChannel stores it ----

    public static String getBuyChannel() { return PrefsUtil.getString("buy_channel_key", ""); }

    /**
     * Read from PrefsUtil: "" when nothing is stored or Utils has no context yet.
     */
    public static String getBuyChannel2() { return PrefsUtil.getString("buy_channel_key_2", ""); }

    /**
     * These are aliases: getBuyID and getNormalBuyID read buy_channel_key, and getBuyAct reads
     * buy_channel_key_2.
     */
    public static String getBuyID() { return getBuyChannel(); }

    public static String getNormalBuyID() { return getBuyChannel(); }

    public static String getBuyAct() { return getBuyChannel2(); }

    /**
     * Called at the end of CoreManager.init. When no buy channel has come through
     * CoreManager.setBuyChannel within 5 s, the default one ("notMatch") is set, so its listeners
     * hear of it.
     */
    public static void delaySetBuyChannel() {
        // Logged before the delay, so it shows the channel as it was when init ended.
        LogUtil.d("Utils", "delaySetBuyChannel: buy channel = " + getBuyChannel());
        // Runs on the main thread 5000 ms after this call. Utils itself makes no check of the
        // stored channel first.
        Scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CoreManager.getInstance2().setDefaultBuyChannel(0);
            }
        }, 5000L);
    }

    // ---- from Android ----

    public static String get_package_name() {
        // With no context the answer is "", the same as every getter below.
        return context == null ? "" : context.getPackageName();
    }

    public static String get_app_ver() {
        if (context == null) {
            return "";
        }
        try {
            // versionName may be absent from the manifest and come back null, hence the check.
            String ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return ver == null ? "" : ver;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String get_androidid() {
        if (context == null) {
            return "";
        }
        // May be null; it is turned into "" like the other getters.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String get_brand() { return Build.BRAND; }

    public static String get_hardware() { return Build.HARDWARE; }

    public static String get_id() { return Build.ID; }

    /**
     * "unknown" on API 26 and above, where apps may not read the serial.
     */
    @SuppressLint("HardwareIds")
    @SuppressWarnings("deprecation")
    public static String get_serial() { return Build.SERIAL; }

    /**
     * The Wi-Fi MAC address, "" when the platform hides it (as it does from Android 6 on).
     */
    public static String get_mac() {
        try {
            // Only the interface named wlan0 is used. If getNetworkInterfaces returns null,
            // Collections.list throws and the catch answers "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                // A null address ends the search with "".
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    // The mask turns a signed byte into 0-255 so it prints as two hex digits:
                    // (byte) -86 & 0xff is 170, printed "aa". Six bytes give 17 characters.
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            LogUtil.d("Utils", "get_mac: " + e);
        }
        return "";
    }

    /**
     * This device's host name, or defName when it cannot be read.
     */
    public static String get_hostName(String defName) {
        try {
            // Any failure, checked or not, gives defName.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return defName;
        }
    }

    /**
     * Boot time in seconds since the epoch.
     */
    public static long bootTime() {
        // Wall clock less time since boot, sleep included. At 10,000,000 ms with 3,600,000 ms
        // elapsed, this gives 6,400 s. It moves when the user changes the clock.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
    }

    public static long getElapsedRealtime() {
        // Milliseconds since boot, deep sleep included; clock changes do not affect it.
        return SystemClock.elapsedRealtime();
    }

    /**
     * 0 with no connection, 1 on Wi-Fi, 2 on any other network.
     */
    @SuppressWarnings("deprecation")
    public static int get_net_state() {
        if (context == null) {
            return 0;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            // Mobile, Ethernet and every other type count as 2.
            return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
        } catch (SecurityException e) {
            return 0;
        }
    }

    /**
     * The app's external files directory, "" when there is none.
     */
    public static String get_ext_path() {
        // getExternalFilesDir answers null when shared storage is unavailable.
        File dir = context == null ? null : context.getExternalFilesDir(null);
        return dir == null ? "" : dir.getAbsolutePath();
    }

    public static String getCountry() {
        // The default locale's region code, "" when the locale has none.
        return Locale.getDefault().getCountry();
    }

    public static String getSimpleTime(long millis, String pattern) {
        // SimpleDateFormat is not thread-safe, so each call gets its own. An invalid pattern
        // throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The value as a string, "" when the map or the key is missing.
     */
    public static String getValueSafely(Map<?, ?> map, String key) {
        // A key mapped to null also answers "", never "null".
        if (map == null || map.get(key) == null) {
            return "";
        }
        return String.valueOf(map.get(key));
    }

    /**
     * Opens the store page of the map's "package" entry. False when there is no package or no
     * store to open it.
     */
    public static boolean jumpToAppStore(Activity activity, HashMap<String, String> data) {
        if (data == null) {
            return false;
        }
        // Only the "package" entry is read.
        return jumpToAppStoreAlways(activity, data.get("package"));
    }

    public static boolean jumpToAppStoreAlways(Activity activity, String packageName) {
        if (activity == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            // Opens the store in its own task, not on the game's back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogUtil.d("Utils", "no app store for " + packageName);
            return false;
        }
    }
}
