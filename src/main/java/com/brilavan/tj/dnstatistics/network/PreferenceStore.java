package com.brilavan.tj.dnstatistics.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.umeng.commonsdk.UMConfigure;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefsUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

import app.sdk.core.DnReporter;
import com.brilavan.tj.dnstatistics.config.ServerUrls;
import com.brilavan.tj.dnstatistics.session.InitTimeHolder;
import com.brilavan.tj.dnstatistics.tracking.EventTracker;

/**
 * Preference storage and event reporting helpers.
 */
public class PreferenceStore {

    /**
     * Lazily created on first use. There is no locking, so this relies on callers reaching it from
     * one thread first.
     */
    private static PreferenceStore instance;
    /**
     * Stays "" until initLocation gets an answer that parses.
     */
    public String city = "";
    public String ip = "";
    public HashMap<String, Object> customParams = new HashMap<>();

    private PreferenceStore() {
    }

    public static PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    /**
     * GZIP compresses the bytes of the given string
     */
    public byte[] compress(String data) {
        byte[] compressed = null;
        // The initial buffer size is the uncompressed length, which gzip output rarely exceeds for
        // text.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.getBytes().length);
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(bos);
            gzip.write(data.getBytes());
            // The stream must be closed before reading the buffer, because close writes the
            // remaining deflate data and the gzip trailer.
            gzip.close();
            compressed = bos.toByteArray();
            bos.close();
        } catch (IOException e) {
            // Returns null when an IOException occurs. Encoding uses the platform default charset.
            e.printStackTrace();
        }
        return compressed;
    }

    /**
     * Get the IP of the report server
     *
     * @return string of IP
     */
    public String getReportIp() {
        String reportIplist = PrefsUtil.getString("mmkv_bd_ip", "");
        if (TextUtils.isEmpty(reportIplist)) {
            // Any empty stored value, including a never-written key, falls back to the built-in
            // backup.
            reportIplist = ServerUrls.backupReportUrl;
        }
        return reportIplist;
    }

    /**
     * Get server url for data reporting
     *
     * @return the url
     */
    public String getReportUrl() {
        String reportUrl = PrefsUtil.getString("mmkv_bd_url", "");
        if (TextUtils.isEmpty(reportUrl)) {
            reportUrl = ServerUrls.reportUrl; //data reporting url
        }
        return reportUrl;
    }

    /**
     * Get whether the reporting switch is enabled
     *
     * @return reported switch, 1: Open, 0: Off
     */
    public int getReportEnabled() {
        return PrefsUtil.getInt("mmkv_bd_enable", 1); // default open 1
    }

    /**
     * Build reported common parameters
     * @param eventId Reported event id
     * @param showSeconds Seconds to report; 0 means the seconds since the SDK start are used
     * @return the common parameters
     */
    public HashMap<String, Object> buildEventParams(String eventId, int showSeconds){
        HashMap<String, Object> attributes = new HashMap<>();
        // intervals
        int duration = (int) (NtpClock.getInstance().getCurrentDate().getTime() - EventTracker.getInstance().lastResumeTime);
        // must not be negative
        if (duration < 0) {
            duration = 0;
        }
        attributes.put("duration", duration);
        // No time passed: use the seconds since the SDK start
        if (showSeconds == 0) {
            // For example, 12345 ms since start gives 12.
            showSeconds = (int) ((NtpClock.getInstance().getCurrentDate().getTime() - DnReporter.getStartTime()) / 1000);
        }

        // Times above 40 seconds are capped and marked as an error
        if (showSeconds > 40) {
            attributes.put("time", 40);
            attributes.put("str_time", 40);
            attributes.put("time_error",
                    "ad_time_error");
        } else {
            attributes.put("time", showSeconds);
            attributes.put("str_time", showSeconds);
        }

        return attributes;
    }

    /**
     * Get data reporting interval
     *
     * @return data reporting interval
     */
    public int getReportGap() {
        // Default is 60 when nothing is stored.
        return PrefsUtil.getInt("mmkv_bd_gap", 60); //default reporting interval 60
    }

    /**
     * Get the stored login id, the default ""
     *
     * @return the login id
     */
    public String getLoginId() {
        return PrefsUtil.getString("mmkv_login_id", "");
    }

    /**
     * Get the upper limit of the number of events reported each time
     *
     * @return the upper limit of the number of reported events
     */
    public int getReportCountLimit() {
        return PrefsUtil.getInt("mmkv_bd_mount", 30); // the default is 30 events per report
    }


    /**
     * Get the Umeng ZID, cached after the first successful read
     *
     * @return zid
     */
    public String getUmengZid(Context context) {
        String zid = PrefsUtil.getString("_DN_STATISTICS_UMZID", "");
        try {
            // Only a non-empty ZID is cached, so an empty result is retried on the next call.
            if (TextUtils.isEmpty(zid)) {
                zid = UMConfigure.getUmengZID(context);
                if (TextUtils.isEmpty(zid)) {
                    return "";
                }
                PrefsUtil.putString("_DN_STATISTICS_UMZID", zid);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.e("tj-dnstatistics", " getUMid Throwable: " + e.getMessage());
        }
        return zid;
    }

    /**
     * Load the stored custom parameters into the map
     */
    public void loadCustomParameters() {
        try {
            String historyCustomParameter = PrefsUtil.getString("mmkv_custom_parameter", "");
            LogUtil.d("tj-dnstatistics", " historyCustomParameterToMap historyCustomParameter json: " + historyCustomParameter);
            if (!TextUtils.isEmpty(historyCustomParameter)) {
                // A malformed string throws here, before any put, so the map is left unchanged.
                JSONObject jsonObject = new JSONObject(historyCustomParameter);
                //Put the json parameters into the Map collection
                Iterator<String> it = jsonObject.keys();
                String key;
                Object value;
                while(it.hasNext()){
                    key = it.next();
                    value = jsonObject.get(key);
                    // Merges into the existing map; stored keys overwrite keys already present.
                    customParams.put(key, value);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.d("tj-dnstatistics", " historyCustomParameterToMap Throwable: " + e.getMessage());
        }
    }


    /**
     * Increase the number stored under key and return the new value
     *
     * @param key
     * @param incCount key increments
     * @return the incremented value
     */
    public int incrementCounter(String key, int incCount) {
        // A missing key counts from 0. For example, stored 5 and incCount 2 stores and returns 7.
        // A negative incCount decrements.
        int reCount = PrefsUtil.getInt(key, 0);
        reCount = reCount + incCount;
        PrefsUtil.putInt(key, reCount);
        return reCount;
    }

    /**
     * Check if the network is available
     *
     * @param context
     * @return true/false
     */
    public boolean isNetworkAvailable(Context context) {
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isAvailable();
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.e("tj-dnstatistics", e.getMessage());
        }
        // If the check itself throws, the network is treated as available.
        return true;
    }

    /**
     * Initialize geographic city and IP
     */
    public void initLocation() {
        // Runs asynchronously, so city and ip may still be "" right after this returns.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String body = HttpSender.getInstance().httpGet("http://api.myip.la/cn?json");
                if (!TextUtils.isEmpty(body)) {
                    try {
                        JSONObject json = new JSONObject(body);
                        // Throws if "location" is missing, before either field is assigned, so
                        // both keep their previous values.
                        JSONObject data = json.getJSONObject("location");
                        city = data.optString("city");
                        ip = json.optString("ip");
                    } catch (Throwable e) {
                        e.printStackTrace();
                        LogUtil.e("tj-dnstatistics", "locationInit is error: " + e.getMessage());
                    }
                } else {
                    LogUtil.d("tj-dnstatistics", "locationInit body is null. ");
                }
            }
        });
    }

    /**
     * Save integer data
     *
     * @param key
     * @param value Saved value
     */
    public void saveInt(String key, int value) {
        PrefsUtil.putInt(key, value);
    }

    public int getInt(String key, int defValue) {
        return PrefsUtil.getInt(key, defValue);
    }

    /**
     * Marks the init time and restores the stored custom parameters.
     */
    public void onInit() {
        markInitTime();
        loadCustomParameters();
    }

    /**
     * User properties travel with the custom parameters.
     */
    public void putUserProperties(String event, HashMap<String, String> properties) {
        if (properties != null) {
            customParams.putAll(properties);
            saveCustomParameters();
        }
    }

    public void removeProperty(String key) {
        customParams.remove(key);
        PrefsUtil.putString("mmkv_custom_parameter", new JSONObject(customParams).toString());
    }

    /**
     * Save custom parameter
     */
    public void saveCustomParameters() {
        // An empty map writes nothing, so the previously stored JSON stays in place.
        if (null != customParams && customParams.size() > 0) {
            JSONObject customParameterJson = new JSONObject(customParams);
            PrefsUtil.putString("mmkv_custom_parameter", customParameterJson.toString());
        }
    }
    
    /**
     * Record the current time as the init time
     */
    public void markInitTime() {
        // Uses the device clock, not NtpClock.
        InitTimeHolder.getInstance().initTime = System.currentTimeMillis();
    }

    /**
     * Report an event; ad events are renamed by ad type, position and action
     */
    public void trackAdEvent(String eventId, HashMap<String, String> attributes) {
        HashMap<String, Object> realAttributes = new HashMap<>();

        String fixEventId = "";
        switch (eventId) {
            case "dnwx_ad":
                fixEventId = "showed";
                break;
            case "dnwx_clicked_ad":
                fixEventId = "click";
                break;
            case "dnwx_self_ad":
                fixEventId = "show";
                break;
            case "dnwx_loaded_ad":
                fixEventId = "loaded";
                break;
            case "dnwx_load_ad":
                fixEventId = "load";
                break;
            case "dnwx_load_fail":
                fixEventId = "loadfail";
                break;
        }

        for (String key : attributes.keySet()) {
            // event_name is never forwarded as an attribute.
            if ("event_name".equals(key)) {
                continue;
            }
            String value = attributes.get(key);

            // Duration values are reported as integers when they parse
            if (key.contains("duration") && !TextUtils.isEmpty(value)) {
                try {
                    realAttributes.put(key, Integer.valueOf(value));
                } catch (Exception e) {
                    realAttributes.put(key, value);
                }
            } else {
                realAttributes.put(key, value);
            }
        }

        LogUtil.d("tj-dnstatistics", "event eventId : " + eventId + " , fixEventId: " + fixEventId + " , attributes = " + realAttributes);

        if(fixEventId.length() > 0){//Ad events are reported with the ad_type and ad_pos prefix
            //Shown and clicked ads are also reported by ad type only, without the position
            if (eventId.equals("dnwx_ad") || eventId.equals("dnwx_self_ad") || eventId.equals("dnwx_clicked_ad")) {
                String adType = attributes.get("ad_type");
                // A missing ad_type is concatenated as "null".
                String reportEventId = "ad_" + adType + "_" + fixEventId;
                EventTracker.getInstance().trackEvent(reportEventId, realAttributes);
            }
            //Load events use the default position
            String ad_type = attributes.get("ad_type");
            String ad_pos = attributes.get("ad_pos");
            // Matches load, loaded and loadfail. For example, dnwx_load_fail gives
            // "ad_video_default_loadfail".
            if (fixEventId.contains("load")) {
                ad_pos = "default";
            }
            String reportEventId = "ad_" + ad_type + "_" + ad_pos + "_" + fixEventId;
            EventTracker.getInstance().trackEvent(reportEventId, realAttributes);
        }else {//Other events are reported unchanged
            EventTracker.getInstance().trackEvent(eventId, realAttributes);
        }
    }


    /**
     * Add custom parameters from a json string and store them
     */
    public void addCustomParameters(String customParameter) {
        LogUtil.d("tj-dnstatistics", " trackCustomParameter json: " + customParameter);
        try {
            if (!TextUtils.isEmpty(customParameter)) {
                JSONObject jsonObject = new JSONObject(customParameter);
                //Put the json parameters into the Map collection
                Iterator<String> it = jsonObject.keys();
                String key;
                Object value;
                while(it.hasNext()){
                    key = it.next();
                    value = jsonObject.get(key);
                    customParams.put(key, value);
                    LogUtil.d("tj-dnstatistics", " trackCustomParameter key: " + key + " value: " + value);
                }
            }

            //Re-write
            saveCustomParameters();
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.d("tj-dnstatistics", " trackCustomParameter Throwable: " + e.getMessage());
        }
    }

}
