/*
 * Holds the key-value configuration for one ad entry, parsed from JSON and accepted only when it
 * has an "appid" key. Lookups return an empty string when the key is absent or nothing has been
 * parsed yet.
 */
package com.brilavan.ad.common;

import java.util.HashMap;

import app.ads.util.JsonMapUtil;

public class AdConfig {
    private HashMap<String, String> params = null;

    public String getParam(String key) {
        String value = params != null ? params.get(key) : null;
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    public String getAppId() {
        return getParam("appid");
    }

    public String getName() {
        return getParam("name");
    }

    public boolean parse(String item) {
        HashMap<String, String> map = JsonMapUtil.parseJsonToMap(item);
        if (map.containsKey("appid")) {
            params = map;
            return true;
        } else {
            return false;
        }
    }
}
