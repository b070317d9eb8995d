/*
 * Keeps the player's latest level, three token balances and a list of activities in static fields
 * mirrored to preferences, and attaches them to each stay_time event. onEvent takes the level from
 * um_plus_game_level and passes pay_token_change and game_activity params to saveEventParams,
 * which updates the fields and saves non-empty values. loadState restores the fields after process
 * start, since they begin empty. sendStayTime first drops activities whose valid_time has passed.
 * It then adds PreferenceStore's custom params and sends the map through EventTracker.
 */
package com.brilavan.tj.dnstatistics.tracking;

import android.os.Build;
import android.text.TextUtils;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.tj.dnstatistics.network.NtpClock;
import com.brilavan.tj.dnstatistics.network.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameStateTracker {

    private static GameStateTracker instance;

    public static GameStateTracker getInstance() {
        if (instance == null) {
            instance = new GameStateTracker();
        }
        return instance;
    }

    /**
     * State is static and shared by every caller; no method here takes a lock on it.
     */
    private static String levelId = "";
    private static String coinToken = "";
    private static String diamondToken = "";
    private static String powerToken = "";
    /**
     * Array of objects with activity_id, activity_progress, valid_time and activity_bonus_id. It
     * stays null until loadState finds a stored array or the first activity event arrives.
     */
    private static JSONArray activities = null;
    /**
     * Never reset, so expiry runs at most once per process.
     */
    private static boolean activitiesChecked;

    private GameStateTracker() {

    }

    private static void expireActivities(){
        Date now = NtpClock.getInstance().getCurrentDate();
        // A zero NTP time means the time is not known yet. Expiry can then run on a later call,
        // because activitiesChecked is set only after this test.
        if (now.getTime()==0) return;
        if (activitiesChecked) return;
        activitiesChecked = true;
        if(activities != null && activities.length()>0){
            for (int i =0; i < activities.length(); i++){
                try{
                    JSONObject item = (JSONObject) activities.get(i);
                    // Entries without activity_id are skipped and never expire.
                    if(!item.has("activity_id")){
                        continue;
                    }
                    // valid_time is split on slashes as year/month/day. A missing or malformed
                    // value throws, is logged, and the entry is kept.
                    String validTime = item.getString("valid_time");
                    String[] validTimes = validTime.split("/");
                    Date today = new Date(now.getTime());
                    // Formatted in the device time zone from the NTP-based instant.
                    SimpleDateFormat timeformat = new SimpleDateFormat("yyyy/MM/dd");
                    String dat = timeformat.format(today);
                    String[] nows = dat.split("/");
                    int todayYear = Integer.parseInt(nows[0]);
                    int allowYear = Integer.parseInt(validTimes[0]);

                    // Compares the year, then the month, then the day, and drops an activity only
                    // when today is strictly later. Example: an allowed month of 5 with today's
                    // month 6 is removed; the same month with day 31 against day 31 is kept.
                    if (todayYear > allowYear){
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                            // remove(i) followed by i-- makes the loop look again at the element
                            // that shifted into slot i. Below API 19 nothing is removed.
                            activities.remove(i);
                            i --;
                        }
                    } else if((todayYear == allowYear) && (Integer.parseInt(nows[1]) > Integer.parseInt(validTimes[1]))){
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                            activities.remove(i);
                            i --;
                        }
                    } else if ((todayYear == allowYear) && (Integer.parseInt(nows[1]) == Integer.parseInt(validTimes[1])) && (Integer.parseInt(nows[2]) > Integer.parseInt(validTimes[2]))){
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                            activities.remove(i);
                            i --;
                        }
                    }

                } catch (Throwable ignore){
                    ignore.printStackTrace();
                }
            }
        }
    }

    private static void saveEventParams(Map<String, Object> params) {
        try {
            // Values are cast to String. A non-String value throws ClassCastException, is caught
            // below, and the rest of that call is skipped.
            if (params.containsKey("level_id")) {
                levelId = (String) params.get("level_id");
                saveIfNotEmpty("_kafka_level_id_", levelId);
            }
			
            if (params.containsKey("token_type")) {
                String type = (String) params.get("token_type");
                String after_token = (String) params.get("after_token");
                // token_type 1, 2 and 3 select coin, diamond and power; any other type is ignored.
                // A missing after_token sets the field to null and saves nothing.
                if (TextUtils.equals("1", type)) {
                    coinToken = after_token;
                    saveIfNotEmpty("_kafka_token_coin_", coinToken);
                } else if (TextUtils.equals("2", type)) {
                    diamondToken = after_token;
                    saveIfNotEmpty("_kafka_token_diamond_", diamondToken);
                } else if (TextUtils.equals("3", type)) {
                    powerToken = after_token;
                    saveIfNotEmpty("_kafka_token_power_", powerToken);
                }
            }
			
            if (params.containsKey("activity_id")) {
                String activityId = (String) params.get("activity_id");
                String activityProgress = params.containsKey("activity_progress")
                        ? (String) params.get("activity_progress") : "";
                String validTime = params.containsKey("valid_time")
                        ? (String) params.get("valid_time") : "";
                String activityBonusId = "";
                if (params.containsKey("activity_bonus_id")) {
                    activityBonusId = (String) params.get("activity_bonus_id");
                }
                // An activity with the same id is overwritten in place, so ids stay unique. A
                // missing progress, valid_time or bonus id becomes an empty string.
                boolean found = false;
                if(activities != null && activities.length()>0){
                    for (int i=0;i<activities.length(); i++){
                        JSONObject item = (JSONObject)activities.get(i);
                        if(item.has("activity_id")){
                            String existID = item.getString("activity_id");
                            if (TextUtils.equals(existID, activityId)){
                                item.put("activity_id", activityId);
                                item.put("activity_progress",activityProgress);
                                item.put("valid_time", validTime);
                                item.put("activity_bonus_id",activityBonusId);
                                found = true;
                                break;
                            }
                        }
                    }
                }else if(activities == null){
                    activities = new JSONArray();
                }
                if(!found){
                    JSONObject item = new JSONObject();
                    item.put("activity_id", activityId);
                    item.put("activity_progress",activityProgress);
                    item.put("valid_time", validTime);
                    item.put("activity_bonus_id",activityBonusId);
                    activities.put(item);
                }
                // The whole array is written each time, so preferences mirror memory.
                saveIfNotEmpty("_kafka_activity_key_", activities.toString());
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    private static void saveIfNotEmpty(String key, String value) {
        // A null or empty value skips the write and leaves the earlier stored value, though the
        // static field has already changed.
        if (!TextUtils.isEmpty(value)) {
            PrefsUtil.putString(key,value);
        }
    }

    public void onEvent(String eventName, Map<String, Object> params) {
        // This level shares its field and key with level_id from saveEventParams, so whichever
        // event arrives last wins.
        if (TextUtils.equals("um_plus_game_level", eventName)) {
            if (params.containsKey("game_level")) {
                levelId = (String) params.get("game_level");
                saveIfNotEmpty("_kafka_level_id_", levelId);
            }
        }
        if (TextUtils.equals("pay_token_change", eventName) || TextUtils.equals("game_activity", eventName)) {
            saveEventParams(params);
        }
    }

    public void loadState() {
        // Overwrites the in-memory fields. An invalid stored activity string is logged, and
        // activities keeps its current value.
        levelId =  PrefsUtil.getString("_kafka_level_id_", "");
        coinToken = PrefsUtil.getString("_kafka_token_coin_", "");
        diamondToken = PrefsUtil.getString("_kafka_token_diamond_", "");
        powerToken = PrefsUtil.getString("_kafka_token_power_", "");
        String activityString = PrefsUtil.getString("_kafka_activity_key_", "");
        if(activityString.length()>0){
            try {
                activities = new JSONArray(activityString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

  

    /**
     * Only bundles status, level and score under game_status, game_level and game_score; nothing
     * is sent.
     */
    public HashMap<String, Object> createEventMap(int status, String leveId, String score) {
        HashMap<String, Object> eventParams = new HashMap<>();
        eventParams.put("game_status", status);
        eventParams.put("game_level", leveId);
        eventParams.put("game_score", score);
        return eventParams;
    }

    public void sendStayTime(int time) {
        LogUtil.debug("tj-dnstatistics", " sendDurationEvent.");

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("time", "" + time);
        if (!TextUtils.isEmpty(levelId)) {
            hashMap.put("level_id", levelId);
        }
        if (!TextUtils.isEmpty(coinToken)) {
            hashMap.put("token_coin", coinToken);
        }
        if (!TextUtils.isEmpty(diamondToken)) {
            hashMap.put("token_diamond", diamondToken);
        }
        if (!TextUtils.isEmpty(powerToken)) {
            hashMap.put("token_power", powerToken);
        }
        // Expiry runs only when there are activities. The length is checked again afterwards
        // because expiry may have emptied the array.
        if(activities != null && activities.length() > 0){
			expireActivities();
            if(activities.length() > 0){
                hashMap.put("activities", activities.toString());
            }
        }
        HashMap<String, Object> gameCustomKVMap = PreferenceStore.getInstance().customParams;
        if (gameCustomKVMap != null && gameCustomKVMap.size() > 0) {
            // Custom params go in last, so a custom key named time or level_id replaces the
            // built-in value.
            hashMap.putAll(gameCustomKVMap);
            LogUtil.debug("tj-dnstatistics", " sendDurationEvent gameCustomKVMap: " + gameCustomKVMap.size());
        }

        EventTracker.getInstance().trackEvent("stay_time", hashMap);
    }
}
