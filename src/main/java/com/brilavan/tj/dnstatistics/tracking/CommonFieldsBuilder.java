/*
 * Builds the JSON object of shared fields sent with statistics events. It copies identifiers, user
 * state, app and channel data, and device and network details from the SdkInfo singleton into
 * fixed keys. The object ends with an empty events array for callers to fill.
 */
package com.brilavan.tj.dnstatistics.tracking;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.tj.dnstatistics.SdkInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonFieldsBuilder {

    private static CommonFieldsBuilder instance;

    public static CommonFieldsBuilder getInstance() {
        if (instance == null) {
            instance = new CommonFieldsBuilder();
        }
        return instance;
    }

    private CommonFieldsBuilder() {

    }

    /**
     * Returns a new object on each call. If a getter or put throws, the error is logged and the
     * fields added before it are returned, so later keys, including events, are missing.
     */
    public JSONObject buildFields() {
        JSONObject fields = new JSONObject();

        try {
            SdkInfo sdkInfo = SdkInfo.getInstance();
            fields.put("lsn", sdkInfo.getLsn());
            fields.put("lsn_new", sdkInfo.getLsnNew());
            fields.put("lsn_model", sdkInfo.getLsnModel());
            fields.put("buy_id", sdkInfo.getBuyId());
            fields.put("buy_act", sdkInfo.getBuyAct());
            fields.put("is_wifi", sdkInfo.isWifi);
            fields.put("imei", sdkInfo.getImei());
            // JSONObject.put with a null value removes the key, so a null field such as idfa is
            // left out rather than written as null.
            fields.put("idfa", sdkInfo.idfa);
            fields.put("oaid", sdkInfo.getOaid());
            fields.put("uuid", sdkInfo.uuid);
            fields.put("gaid", sdkInfo.getGaid());
            fields.put("umid", sdkInfo.getUmid());
            fields.put("login_id", sdkInfo.getLoginId());
            fields.put("android_id", sdkInfo.getAndroidId());
            fields.put("userTag", sdkInfo.getUserTag());
            fields.put("isNewUser", sdkInfo.isNewUser);
            fields.put("appid", sdkInfo.appid);
            fields.put("channel", sdkInfo.channel);
            fields.put("sub_channel", sdkInfo.subChannel);
            fields.put("pid", sdkInfo.pid);
            fields.put("ver", sdkInfo.ver);
            fields.put("os", sdkInfo.os);

            fields.put("is_test_environment", sdkInfo.isTestEnvironment());
            fields.put("os_version", sdkInfo.osVersion);
            fields.put("brand", sdkInfo.brand);
            fields.put("model", sdkInfo.model);
            fields.put("city", sdkInfo.getCity());
            fields.put("country", sdkInfo.country);
            fields.put("wifissid", sdkInfo.getWifiSsid());
            fields.put("carrier", sdkInfo.getCarrier());
            fields.put("ip", sdkInfo.getIp());
            fields.put("mac", sdkInfo.getMac());
            fields.put("pn", sdkInfo.pn);
            fields.put("retrytimes", sdkInfo.retryTimes);
            // pid was already set above; putting it again overwrites it with the same value, so
            // the object holds a single pid key.
            fields.put("pid", sdkInfo.pid);
            fields.put("events", new JSONArray());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("tj-dnstatistics", "getField " + e.getMessage());
        }

        return fields;
    }
}
