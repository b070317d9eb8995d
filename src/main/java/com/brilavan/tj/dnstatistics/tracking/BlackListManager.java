/*
 * Filters statistics events by name against a block list that is cached in preferences and
 * refreshed from a server. refreshConfig first reloads the stored list. Then, if
 * shouldRequestConfig allows, it posts a request to ThreadPool carrying app, channel and device
 * identifiers. A 200 reply replaces the list under the instance lock and stores it, and an
 * optional cfg object is copied into preference keys prefixed mmkv_bd_. isBlack rejects listed
 * names and also every name shaped like ad_..._default_load.
 */
package com.brilavan.tj.dnstatistics.tracking;

import android.text.TextUtils;

import com.brilavan.core.common.http.HttpClient;
import com.brilavan.core.common.http.HttpResponse;
import com.brilavan.core.common.utils.EncodeUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.tj.dnstatistics.network.ThreadPool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackListManager {

    private static BlackListManager instance;

    public static BlackListManager getInstance() {
        if (instance == null) {
            instance = new BlackListManager();
        }
        return instance;
    }

    /**
     * Guarded by the instance monitor: loadBlackList, isBlack and the refresh task each touch it
     * while holding that lock.
     */
    private ArrayList<String> blackList;
    /**
     * Stays -1 until shouldRequestConfig decides, then holds 1 if a request is due or 0 if not.
     */
    private int serverState = - 1;



    private BlackListManager() {
        blackList = new ArrayList<>();
    }

    /**
     * An empty or unparsable stored value, or an empty array, leaves the current list untouched.
     * Otherwise the stored names replace it.
     */
    private synchronized void loadBlackList() {
        String blacks = PrefsUtil.getString("sdk_kafka_black", "");
        if (!TextUtils.isEmpty(blacks)) {
            try {
                JSONArray jsonArray = new JSONArray(blacks);
                if (jsonArray != null && jsonArray.length() > 0) {
                    blackList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        blackList.add(jsonArray.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized boolean isBlack(String eventName) {
        boolean isBlack;
        // The prefix and suffix may share the underscore, so ad_default_load matches as well as
        // ad_banner_default_load. List matches below are exact and case-sensitive.
        if (eventName.startsWith("ad_") && eventName.endsWith("_default_load")) {
            isBlack = true;
            LogUtil.debug("tj-dnstatistics", "isBlack : " + " " + eventName + " remove load event ");
        } else if (blackList != null && blackList.contains(eventName)) {
            isBlack = true;
            LogUtil.debug("tj-dnstatistics", "isBlack " + " " + eventName + " is in black ");
        } else {
            isBlack = false;
        }
        return isBlack;
    }

    /**
     * Decided once per process; a request is due with no stored time or after more than 6 hours
     * (21600000 ms), and later calls in the same process make none.
     */
    public boolean shouldRequestConfig() {
        if (serverState != -1) {
            return false;
        } else {
            long currentTime = System.currentTimeMillis();
            long oldTime = PrefsUtil.getLong("sdk_kafka_black_time", 0);
            LogUtil.debug("tj-dnstatistics", " requestServerBlackConfig currentTime: " + currentTime + " ," + "oldTime: " + oldTime);
            // No stored time is treated as a first run, so a request is due.
            if (oldTime == 0) {
                serverState = 1;
            } else {
                // abs counts a stored time in the future by its distance too. Example: a stored
                // time 5 hours ago gives 18000000 ms, which is not above 21600000, so the state is
                // 0.
                long diffTime = Math.abs(currentTime - oldTime);
                if (diffTime > 6 * 60 * 60 * 1000) {
                    serverState = 1;
                } else {
                    serverState = 0;
                }
            }
            if (serverState == 1) {
                // The time is stored before the request goes out, so a failed request still waits
                // six hours before the next try.
                PrefsUtil.putLong("sdk_kafka_black_time", currentTime);
            }
            return serverState == 1;
        }
    }

    public void refreshConfig() {
        loadBlackList();
        if (shouldRequestConfig()) {
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    HttpClient httpClient = new HttpClient();
                    JSONObject object = new JSONObject();
                    // A getter that throws stops the later fields from being added, but the
                    // request is still sent with the fields already put.
                    try {
                        object.put("appid", Utils.get_appid());
                        object.put("pid", Utils.get_prjid());
                        object.put("cha_id", Utils.getChannel());
                        object.put("imei", Utils.get_imei());
                        object.put("oaid", Utils.get_oaid());
                        object.put("lsn", Utils.get_c_lsn());
						
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // A stored sdk_kafka_black_url overrides the default endpoint. The encoded
                    // JSON payload goes in the value query parameter.
                    String url = PrefsUtil.getString("sdk_kafka_black_url", "https://cfg.sdkconfig.example/getBlackSdkEvent") + "?value=" + EncodeUtil.encode(object.toString());
                    
					HttpResponse resp = httpClient.get(url);
                    // A non-200 code or an empty body leaves both the in-memory list and the
                    // stored list unchanged.
                    if (resp.getCode() == 200 && !TextUtils.isEmpty(resp.getBody())) {
                        try {
                            LogUtil.debug("tj-dnstatistics", " config: " + resp.getBody());
                            JSONObject rObj = new JSONObject(resp.getBody());
                            if (rObj.has("names")) {
                                JSONArray jsonArray = rObj.getJSONArray("names");
                                // An empty names array keeps the old list rather than clearing it.
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    // The list is replaced on a worker thread under the lock
                                    // that isBlack reads it with.
                                    synchronized (BlackListManager.this) {
                                        blackList.clear();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            blackList.add(jsonArray.getString(i));
                                        }
                                    }
                                    PrefsUtil.putString("sdk_kafka_black", jsonArray.toString());
                                }
                            }
							
                            // cfg is handled whether or not names was present.
                            if (rObj.has("cfg")) {
                                JSONObject cfg = rObj.optJSONObject("cfg");
                                if (cfg != null) {
                                    // Missing keys store the defaults that PreferenceStore reads.
                                    int gap = cfg.optInt("bd_gap", 60);
                                    PrefsUtil.putInt("mmkv_bd_gap", gap);
                                    int mount = cfg.optInt("bd_mount", 30);
                                    PrefsUtil.putInt("mmkv_bd_mount", mount);
                                    int bd_enable = cfg.optInt("bd_enable", 1);
                                    PrefsUtil.putInt("mmkv_bd_enable", bd_enable);
                                    // optString with no fallback stores an empty string when
                                    // bd_url or bd_ip is absent.
                                    String bdurl = cfg.optString("bd_url");
                                    PrefsUtil.putString("mmkv_bd_url", bdurl);
                                    String bdip = cfg.optString("bd_ip");
                                    PrefsUtil.putString("mmkv_bd_ip", bdip);
                                }
                            }
                        } catch (Throwable ignored) {
                            ignored.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
