/*
 * Entry point for the host app. init stores the context, starts a clock sync, opens the database,
 * loads stored state and starts the report timer. Lifecycle callbacks open and close sessions,
 * start and stop the timer, and upload on going to background. trackEvent filters events, adds
 * common fields (time, random id, session counters, clock-sync flag, elapsed realtime) and stores
 * them. EventStore later uses the sync flag and elapsed realtime to correct times. An upload
 * starts when the stored count reaches 30 or the app goes to background.
 */
package com.brilavan.tj.dnstatistics.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.tj.dnstatistics.SdkInfo;
import com.brilavan.tj.dnstatistics.network.NtpClock;
import com.brilavan.tj.dnstatistics.network.PreferenceStore;
import com.brilavan.tj.dnstatistics.storage.EventStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class EventTracker {
    private static EventTracker instance;
    /**
     * Read by EventStore for its network check.
     */
    public Context context;
    public long lastResumeTime = 0;
    /**
     * Zero means no session is open.
     */
    private long sessionStartTime = 0;

    private EventTracker() {
    }

    public static EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    /**
     * Called after any caller-supplied params, so these keys overwrite caller values with the same
     * name.
     */
    public void addCommonFields(String event, Map<String, Object> params) {
        params.put("event_name", event);
        params.put("event_time", NtpClock.getInstance().getCurrentDate().getTime());
        params.put("_none_id", UUID.randomUUID().toString());
        params.put("_session_id", PreferenceStore.getInstance().getInt("mmkv_event_session_id", 1));
        params.put("_life_session_id", PreferenceStore.getInstance().getInt("mmkv_event_life_session_id", 1));
        // 1 when synced; EventStore rebuilds event_time only for 0.
        params.put("data_status", NtpClock.getInstance().synced ? 1 : 0);
        params.put("elapsed_real_time", NtpClock.getInstance().getElapsedRealtime());
    }

    public String getLaunchFlag() {
        // "0" once 24 h or more have passed since the stored launch time, or when none is stored
        // (default 0). Example: launch T, now T + 90,000,000 ms (25 h) gives "0".
        if (NtpClock.getInstance().getCurrentDate().getTime() - PrefsUtil.getLong("sdk_kafka_launch_time", 0L) >= 24 * 60 * 60 * 1000) {
            return "0";
        } else {
            return "1";
        }
    }

    public void init(Context context) {
        this.context = context;
        // The run-scoped session counter is zeroed on each init, while the life-session counter
        // persists.
        PreferenceStore.getInstance().saveInt("mmkv_event_session_id", 0);
        NtpClock.getInstance().syncTime();
        EventStore.getInstance().initDatabase(context);
        PreferenceStore.getInstance().onInit();
        SdkInfo.getInstance().initialize();
        GameStateTracker.getInstance().loadState();
        ReportTimer.getInstance().startTimer();
        PreferenceStore.getInstance().initLocation();
    }

    public void onResume() {
        lastResumeTime = NtpClock.getInstance().getCurrentDate().getTime();
        // A session opened by onStart is not restarted here.
        if (sessionStartTime == 0) {
            startSession();
        }
        ReportTimer.getInstance().startTimer();
        BlackListManager.getInstance().refreshConfig();
    }

    public void onPause() {
        ReportTimer.getInstance().stopTimer();
    }

    public void onBackground() {
        if (sessionStartTime > 0) {
            // Duration of the session that is ending; a non-positive value, as when the clock
            // moved back, is not reported.
            int sessionDuration = (int) (NtpClock.getInstance().getCurrentDate().getTime() - sessionStartTime);
            // Cleared so the next onStart or onResume opens a new session.
            sessionStartTime = 0;
            if (sessionDuration > 0) {
                GameStateTracker.getInstance().sendStayTime(sessionDuration);
            }
        }
        LogUtil.debug("tj-dnstatistics", " back to the background and report data.");
        EventStore.getInstance().uploadEvents();
    }

    public void onStart() {
        if (sessionStartTime == 0) {
            startSession();
        }
    }

    // Each session counts once in this run and once in the app's life.
    private void startSession() {
        sessionStartTime = NtpClock.getInstance().getCurrentDate().getTime();
        PreferenceStore.getInstance().incrementCounter("mmkv_event_session_id", 1);
        PreferenceStore.getInstance().incrementCounter("mmkv_event_life_session_id", 1);
    }

    public void resetSession() {
        PreferenceStore.getInstance().saveInt("mmkv_event_session_id", 0);
    }

    public void recordLaunchTime() {
        // Only the first launch time is kept; later calls do nothing while a value is stored.
        if (PrefsUtil.getLong("sdk_kafka_launch_time", 0L) == 0) {
            PrefsUtil.putLong("sdk_kafka_launch_time", NtpClock.getInstance().getCurrentDate().getTime());
        }
    }

    public void setLoginId(String loginId) {
        PrefsUtil.putString("mmkv_login_id", loginId);
    }

    public void saveUserProperties(String event, HashMap<String, String> properties) {
        PreferenceStore.getInstance().putUserProperties(event, properties);
    }

    public void removeUserProperty(String key) {
        PreferenceStore.getInstance().removeProperty(key);
    }

    public void trackEvent(String event, Map<String, Object> params) {
        try {
            // A report switch of 0 drops every event.
            if (PreferenceStore.getInstance().getReportEnabled() == 0) {
                LogUtil.debug("tj-dnstatistics", " track switch is close -> return.");
                return;
            }
            if (TextUtils.isEmpty(event) || BlackListManager.getInstance().isBlack(event)) {
                LogUtil.debug("tj-dnstatistics", " event_name is null or isBlack -> return.");
                return;
            }

            if (params == null) {
                params = new HashMap<>();
            }

            // Only these two events get the extra stored parameters.
            if ("sdk_mmc_parse_succ".equals(event) || "sdk_b_ch".equals(event)) {
                params.putAll(PreferenceStore.getInstance().buildEventParams(event, 0));
            }

            addCommonFields(event, params);
            GameStateTracker.getInstance().onEvent(event, params);
            EventStore.getInstance().insertEvent(event, new JSONObject(params).toString());
            // The threshold check runs after each insert; uploadEvents itself refuses to overlap a
            // batch already in flight.
            if (EventStore.getInstance().getEventCount() >= 30) {
                EventStore.getInstance().uploadEvents();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void trackGameLevel(int status, String levelId, String score) {
        trackEvent("um_plus_game_level",
                GameStateTracker.getInstance().createEventMap(status, levelId, score));
    }
}
