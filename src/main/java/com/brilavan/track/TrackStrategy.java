/*
 * Decides when tracked conversion events are reported, based on remote rules and on counters kept
 * in preferences. Rule lists arrive as JSON from a cache, the config server or a fallback source,
 * go through parseConfig, and are stored in per-category buckets in eventsByType. The entry points
 * onAdReport, checkCustomEvent, checkLevel and the online-time thread match incoming activity
 * against those buckets. Every match goes through triggerEvent, which applies the rule's report
 * type and sampling ratio, sometimes asks the server for approval, and ends in reportEvent, which
 * passes the event to the listener. init must run first, because it creates the buckets and
 * restores the online-time totals.
 */
package com.brilavan.track;

import android.text.TextUtils;

import app.sdk.core.CoreManager;
import com.brilavan.core.common.http.HttpClient;
import com.brilavan.core.common.http.HttpResponse;
import com.brilavan.core.common.utils.EncodeUtil;
import com.brilavan.core.common.utils.HashUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.core.kinetic.jni.UmengNative;
import com.brilavan.tj.dnstatistics.DNAnalyticsAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one tracking type; the code uses -1, 0, 1 and 2. Counters for type 0 use a
 * fixed prefix, and every other type uses "track_type_<type>_", so the same event name is counted
 * separately per type. The launch date, the launch time and the online-time totals are shared by
 * all types.
 */
public class TrackStrategy {
    /**
     * The first path is the launch-config endpoint. The other three are per-type config endpoints,
     * indexed by type in cfgUrls.
     */
    private static final String[] CFG_PATHS = {"v1/reyunLaunch", "v4/reyunCfg", "v1/headlineCfg", "v1/gdtCfg"};
    private static final String[] CFG_TYPES = {"launch", "reyun", "headline", "gdt"};
    /**
     * The launch-config path plus the query marker, without a server. fetchLaunchConfig prepends
     * cfgServer when it builds the request.
     */
    private static final String LAUNCH_CFG_PATH = CFG_PATHS[0] + "?value=";
    /**
     * The config server. A run or test may point it at another server.
     */
    static String cfgServer = "https://config-server.example/";

    /**
     * Maps a rule category (1 to 7) to its rules. Category 1 holds online-time rules, 2 ecpm
     * rules, 3 ad-count rules, 4 custom-event rules, 5 level rules and 6 accumulated-revenue
     * rules. init creates all seven buckets, and parseConfig refills them under a lock on this
     * map.
     */
    private final ConcurrentHashMap<Integer, Vector<TrackEvent>> eventsByType = new ConcurrentHashMap<>();

    /**
     * Set while the online-time polling thread is alive, so startOnlineThread starts no second
     * one.
     */
    boolean threadRunning = false;
    /**
     * Once disableReport clears this, the polling thread leaves its loop on its next pass.
     */
    boolean reportEnabled = true;
    /**
     * When false, the polling thread keeps sleeping but adds no time and checks no rules.
     */
    boolean onlineTiming = false;
    /**
     * Receives each reported event and each config-loaded notice. For type -1 it is dropped after
     * the launch report.
     */
    TrackListener listener;
    /**
     * Number of entries in the last parsed config array, launch entries included.
     * applyLaunchConfig uses it to tell an empty config from one whose entries were all consumed.
     */
    int eventCount = 0;
    /**
     * Per-type config URLs, each ending in the query marker. fetchDnConfig indexes them by type,
     * so only types 0 to 2 have one.
     */
    private String[] cfgUrls = null;
    private int type = 0;
    /**
     * Online seconds counted for this process alone, for all time, and for the launch day only.
     * The last two are persisted.
     */
    private long onLineTime = 0, totalOnlineTime = 0, dayTotalOnlineTime = 0;
    /**
     * The total counted inside the first 24 hours after the stored launch time, and the realtime
     * mark from which the next interval is measured.
     */
    private long totalOnlineTime24H = 0, onlineStartTime = 0;

    /**
     * Callback that gets the final events, with their type and parameters, and hears when a config
     * load has finished.
     */
    public interface TrackListener {
        void onEvent(String event, int type, Map<String, String> map);

        void onConfigLoaded(int type);
    }

    /**
     * Gets the server's yes or no from checkNetworkReport. It is called on the checking thread.
     */
    public interface ReportCallback {
        void onResult(boolean isAllow);
    }

    public TrackStrategy(int type) {
        this.type = type;
        // Paths 1 to 3 map to indices 0 to 2. With four paths, cfgUrls[0] is built from the second
        // path, cfgUrls[1] from the third and cfgUrls[2] from the fourth.
        cfgUrls = new String[CFG_PATHS.length - 1];
        for (int i = 0; i < CFG_PATHS.length - 1; i++) {
            cfgUrls[i] = cfgServer + CFG_PATHS[i + 1] + "?value=";
        }
    }

    /**
     * The day stamp in yyyyMMdd form, taken from the device clock in the default time zone. It is
     * compared with the stored launch_date.
     */
    private String getTodayDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        Date date = new Date(System.currentTimeMillis());
        return format.format(date);
    }

    /**
     * Loads the launch config only while the stored active flag for this type is still 0.
     * reportEvent sets the flag to 1 once a launch has been reported.
     */
    public void checkActiveFlag() {
        int activeFlag = PrefsUtil.getInt("track_active_flag_" + type, 0);
        if (activeFlag == 0) {
            loadLaunchConfig();
        }
    }

    /**
     * Measures the wall-clock time since the first launch time that init stored.
     */
    boolean isWithin24Hours() {
        long currentTime = System.currentTimeMillis();
        long launchTime = PrefsUtil.getLong("reyun_launch_time", 0L);
        long dTime = currentTime - launchTime;
        // The window is 86,400,000 ms. An elapsed time of exactly 0, or a clock set back before
        // the launch time, counts as outside it.
        return dTime > 0 && dTime <= 24 * 60 * 60 * 1000;
    }

    /**
     * Returns true only when every bucket is empty. It also returns true when init has not created
     * any buckets.
     */
    boolean isEventsEmpty() {
        Iterator<Vector<TrackEvent>> eventsIterator = eventsByType.values().iterator();
        while (eventsIterator.hasNext()) {
            if (eventsIterator.next().size() > 0) return false;
        }
        return true;
    }

    /**
     * True only on the calendar day stored at first init. From the next day on it stays false for
     * good.
     */
    boolean isLaunchDay() {
        return PrefsUtil.getString("launch_date", "").equals(getTodayDate());
    }

    /**
     * For types -1 and 0, the launch report is suppressed while TrackManager reports an active
     * flag of 4 or 5. All other cases go straight to reportEvent with no parameters.
     */
    void reportLaunch() {
        if ((type == -1 || type == 0)
                && (TrackManager.getInstance().getActiveFlag() == 4 || TrackManager.getInstance().getActiveFlag() == 5)) {
            return;
        }
        reportEvent("launch", null);
    }

    /**
     * Synchronized because the polling thread and stopTiming both call it, and both change the
     * same totals.
     */
    synchronized void updateOnlineTime() {
        if (onlineStartTime > 0) {
            long currentTime = Utils.getElapsedRealtime();
            // The realtime difference divided by 1000 and truncated. For example, a gap of 12,345
            // adds 12 to the totals.
            long timeSpent = (currentTime - onlineStartTime) / 1000;
            if (timeSpent > 0) {
                onLineTime += timeSpent;
                totalOnlineTime += timeSpent;
                PrefsUtil.putLong("reyun_totalOnlineTime", totalOnlineTime);
                // Each positive interval always goes into the session total and the all-time
                // total. It goes into the day total only on the launch day, and into the 24-hour
                // total only inside that window.
                if (isLaunchDay()) {
                    dayTotalOnlineTime += timeSpent;
                    PrefsUtil.putLong("reyun_dayTotalOnlineTime", dayTotalOnlineTime);
                }
                if (isWithin24Hours()) {
                    totalOnlineTime24H += timeSpent;
                    PrefsUtil.putLong("reyun_d24HoursTotalOnlineTime", totalOnlineTime24H);
                }
            }
            // The mark is reset on every call, so each call counts only the time since the
            // previous call.
            onlineStartTime = Utils.getElapsedRealtime();
        }
    }

    /**
     * Started by parseConfig when online-time rules exist. Every 5000 ms it adds elapsed time and
     * checks those rules.
     */
    void startOnlineThread() {
        if (threadRunning) {
            return;
        }
        threadRunning = true;
        new Thread() {
            public void run() {
                // The loop also ends when bucket 1 becomes empty, because removeExpiredEvents may
                // drop every time rule. Without a sleep on that path, the break is what keeps the
                // loop from spinning.
                while (reportEnabled) {
                    Vector<TrackEvent> timeEvents = eventsByType.get(1);
                    if (timeEvents != null && timeEvents.size() > 0) {
                        try {
                            if (onlineTiming) {
                                updateOnlineTime();
                                checkOnlineTimeEvents();
                            }
                            Thread.sleep(5000);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A later parseConfig with time rules starts a new thread, because
                        // threadRunning is cleared on exit.
                        break;
                    }
                }
                threadRunning = false;
            }
        }.start();
    }

    /**
     * Leaves the start mark as it is, unlike startTiming, which resets it first. The next update
     * counts from the old mark.
     */
    public void enableTiming() {
        onlineTiming = true;
    }

    public void disableReport() {
        reportEnabled = false;
    }

    /**
     * Adds the time since the last mark before timing is turned off, so that time is not lost.
     */
    public void stopTiming() {
        updateOnlineTime();
        onlineTiming = false;
    }

    /**
     * Resets the mark before enabling, so time spent while timing was off is not counted.
     */
    public void startTiming() {
        onlineStartTime = Utils.getElapsedRealtime();
        onlineTiming = true;
    }

    public void setListener(TrackListener listener) {
        this.listener = listener;
    }

    /**
     * Called by onAdReport with the new per-ad-type display count. Each ad-count rule for this ad
     * type fires once the count reaches its threshold, and on every ad after that.
     */
    void checkAdEvent(int adType, int count, Map<String, String> map) {
        try {
            LogUtil.d("track-manager", "checkADEvent    ");
            Vector<TrackEvent> adEvents = eventsByType.get(3);
            if (adEvents != null && adEvents.size() > 0) {
                // Iterates over a copy, so a concurrent parseConfig clearing or refilling the
                // bucket cannot disturb this pass.
                Iterator<TrackEvent> eventsIterator = new Vector<>(adEvents).iterator();
                while (eventsIterator.hasNext()) {
                    TrackEvent event = eventsIterator.next();
                    // For example, a rule with times 3 matches on counts 3, 4, 5 and so on.
                    // triggerEvent decides whether those repeats are reported.
                    if (adType == event.getAdType() && count >= event.getTimes()) {
                        triggerEvent(event.getEvent(),
                                event.getReportType(),
                                event.getReportRatio(),
                                map, event);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the level id and phase from an event name with a fixed prefix, then triggers every
     * level rule whose phase and id match.
     */
    void checkLevel(String event) {
        try {
            String levelId = "";
            // 0: none, 1: start, 2: finish, 3: fail
            int level_type = 0;
            // Finish is tested before fail, and fail before start. replace removes every
            // occurrence of the prefix, so "sdk_finish_level_12" gives level id "12" with phase 2.
            boolean isFinishLv = event.contains("sdk_finish_level_");
            if (isFinishLv) {
                levelId = event.replace("sdk_finish_level_", "");
                level_type = 2;
            } else {
                boolean isFailLv = event.contains("sdk_fail_level_");
                if (isFailLv) {
                    levelId = event.replace("sdk_fail_level_", "");
                    level_type = 3;
                } else {
                    boolean isStartLv = event.contains("sdk_start_level_");
                    if (isStartLv) {
                        levelId = event.replace("sdk_start_level_", "");
                        level_type = 1;
                    }
                }
            }
            LogUtil.d("track-manager", "checkLevel     s_lv = " + levelId + " , level_type = " + level_type);
            // Names without a known prefix leave the id empty and end here. So does a name that is
            // only a prefix.
            if (TextUtils.isEmpty(levelId)) {
                return;
            }
            // If init has not run, this bucket is null. The iterator call then throws and is
            // caught by the inner, empty catch, so nothing is triggered.
            Vector<TrackEvent> levelEvents = eventsByType.get(5);
            try {
                Iterator<TrackEvent> eventIterator = levelEvents.iterator();
                while (eventIterator.hasNext()) {
                    TrackEvent levelEvent = eventIterator.next();
                    // level type 4 matches both finish and fail
                    if (!(level_type == levelEvent.getLevelType() ||
                            (levelEvent.getLevelType() == 4 &&
                                    (level_type == 2 || level_type == 3)))
                            || !levelId.equalsIgnoreCase(levelEvent.getLevelId())) {
                        continue;
                    }
                    // A fresh map for each rule carries the level id as param9, so the caller's
                    // parameters are never used here.
                    HashMap<String, String> levelMap = new HashMap<>();
                    levelMap.put("param9", levelId);
                    triggerEvent(levelEvent.getEvent(),
                            levelEvent.getReportType(),
                            levelEvent.getReportRatio(),
                            levelMap, levelEvent);
                }
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The one gate that every rule match goes through. It checks the launch-flag limits, decides
     * from the report type, the stored per-event count and the sampling ratio whether to report,
     * and fills in ad statistics for type 0. Report types 1, 2 and 5 are then sent only after the
     * server approves them, and every other type is reported at once. The trackEvent argument is
     * only read to build the analytics payload.
     */
    void triggerEvent(String event, int reportType, int ratio, Map<String, String> map, TrackEvent trackEvent) {
        try {
            LogUtil.d("track-manager", "checkLoop     event =  " + event);
            // Only "launch" is limited by the active flag. For example, flag 2 blocks type 1 but
            // lets types 0 and 2 through, and a flag outside 1 to 4 blocks nothing.
            if (TextUtils.equals(event, "launch")) {
                int activeFlag = TrackManager.getInstance().getActiveFlag();
                switch (activeFlag) {
                    case 1:
                        if (type == 1 ||
                                type == 2) {
                            return;
                        }
                        break;
                    case 2:
                        if (type == 1) {
                            return;
                        }
                        break;
                    case 3:
                        if (type == 2) {
                            return;
                        }
                        break;
                    case 4:
                        if (type == -1 ||
                                type == 0 ||
                                type == 1 ||
                                type == 2) {
                            return;
                        }
                        break;
                }
            }
            String prefix = "reyun_";
            if (type != 0) {
                prefix = "track_type_" + type + "_";
            }
            // The number of times this event has been counted for this type. Report types 1, 2 and
            // 5 use it to allow a single report.
            int eventCount = PrefsUtil.getInt(prefix + event, 0);
            boolean isToReport = false;
            // The ratio is a percentage. A value of 0 or less, or 100 or more, always reports, and
            // a ratio of 30 reports about 30% of calls. Types 4 and 6 can report on every call,
            // type 3 on every call on the launch day only, and type 6 on every call within the
            // first 24 hours only.
            if (reportType == 4) {
                if (ratio <= 0 ||
                        ratio >= 100 ||
                        (Math.random() * 100 <= ratio)) {
                    isToReport = true;
                }
            } else if (reportType == 3 &&
                    isLaunchDay()) {
                // Report type 3 has no per-event counter, so it can repeat for the whole launch
                // day.
                if (ratio <= 0 ||
                        ratio >= 100 ||
                        (Math.random() * 100 <= ratio)) {
                    isToReport = true;
                }
            } else if (reportType == 1 &&
                    isLaunchDay() &&
                    eventCount == 0) {
                if (ratio <= 0 ||
                        ratio >= 100 ||
                        (Math.random() * 100 <= ratio)) {
                    isToReport = true;
                }
                // The count is stored even when the random draw says no. A sampled-out first match
                // is never tried again, and removeExpiredEvents then drops the rule.
                eventCount++;
                PrefsUtil.putInt(prefix + event, eventCount);
            } else if (reportType == 2 &&
                    eventCount == 0) {
                if (ratio <= 0 ||
                        ratio >= 100 ||
                        (Math.random() * 100 <= ratio)) {
                    isToReport = true;
                }
                eventCount++;
                // Report type 2 has no day limit: it is allowed once, ever, per event and type.
                PrefsUtil.putInt(prefix + event, eventCount);
            } else if (reportType == 5 &&
                    isWithin24Hours() &&
                    eventCount == 0) {
                if (ratio <= 0 ||
                        ratio >= 100 ||
                        (Math.random() * 100 <= ratio)) {
                    isToReport = true;
                }
                eventCount++;
                // Report type 5 is the once-only form limited to the first 24 hours.
                PrefsUtil.putInt(prefix + event, eventCount);
            } else if (reportType == 6 &&
                    isWithin24Hours() &&
                    (ratio <= 0 ||
                            ratio >= 100 ||
                            Math.random() * 100 <= ratio)) {
                isToReport = true;
            }
            if (!isToReport) {
                return;
            }
            // For type 0 the caller's map is changed in place. The ad count and the average ecpm
            // for the ad's category are added, along with the revenue total.
            if (type == 0) {
                if (map != null && map.containsKey("ad_type")) {
                    String adType = map.get("ad_type").toLowerCase();
                    int adTypeVal;
                    String count_key;
                    String ecpm_key;
                    // The substring tests run in this order, so "minivideo" is not treated as
                    // video. Banner and icon ads get neither key here.
                    if (adType.contains("plaque")) {
                        count_key = "param3";
                        ecpm_key = "param4";
                        adTypeVal = 2;
                    } else if (adType.contains("splash")) {
                        count_key = "";
                        ecpm_key = "param6";
                        adTypeVal = 3;
                    } else if (adType.contains("video") && !adType.contains("minivideo")) {
                        count_key = "param1";
                        ecpm_key = "param2";
                        adTypeVal = 1;
                    } else if (adType.contains("msg") || adType.contains("yuans")) {
                        count_key = "param7";
                        ecpm_key = "param8";
                        adTypeVal = 5;
                    } else {
                        count_key = "";
                        ecpm_key = "";
                        adTypeVal = 0;
                    }
                    if (!TextUtils.isEmpty(count_key)) {
                        // The count written by onAdReport under "wb_ad_type_<n>". Because
                        // onAdReport stores it after its other counters, it already includes the
                        // current ad when triggered from there.
                        map.put(count_key, PrefsUtil.getInt(prefix + "wb_ad_type_" + adTypeVal, 0) + "");
                    }
                    if (!TextUtils.isEmpty(ecpm_key)) {
                        String countRoot = prefix + "type_" + adTypeVal + "_total_counts";
                        String ecpmRoot = prefix + "type_" + adTypeVal + "_total_ecpm_counts";
                        int totalCounts = PrefsUtil.getInt(countRoot, 0);
                        int totalEcpms = PrefsUtil.getInt(ecpmRoot, 0);
                        String ecpmStr = "0";
                        // Integer average. For example, totals of 250 over 3 ads give "83", and
                        // zero ads give "0" rather than dividing by zero.
                        if (totalCounts != 0) {
                            ecpmStr = (totalEcpms / totalCounts) + "";
                        }
                        map.put(ecpm_key, ecpmStr);
                    }
                    int total_arpu = PrefsUtil.getInt(prefix + "total_arpu", 0);
                    // The revenue total divided by 1000 and truncated. For example, 2500 gives
                    // "2".
                    map.put("param5", String.valueOf(total_arpu / 1000));
                }
            }
            // These three report types are the once-only kinds. Their counters are already set, so
            // a server refusal loses the report for good.
            if (reportType == 2 ||
                    reportType == 1 ||
                    reportType == 5) {
                // Final, so the callback on the checking thread can read it.
                final HashMap<String, Object> reachParams = new HashMap<>();
                // The analytics payload is filled only when a rule is given. With no rule,
                // reachParams stays empty and no analytics event is sent.
                if (trackEvent != null) {
                    reachParams.put("account_id", Utils.getBuyChannel2());
                    reachParams.put("group_id", PrefsUtil.getString("dn_group_id", ""));
                    reachParams.put("campaign_id", PrefsUtil.getString("dn_plan_id", ""));
                    reachParams.put("reg_datetime", PrefsUtil.getLong("dn_register_time", 0L));
                    reachParams.put("reyun_event", event);
                    reachParams.put("reyun_eventType", trackEvent.getEventType() + "");
                    reachParams.put("duration_times", trackEvent.getTimes() + "");
                    reachParams.put("report_type", trackEvent.getReportType() + "");
                    reachParams.put("report_ratio", trackEvent.getReportRatio() + "");
                    reachParams.put("level_type", trackEvent.getLevelType() + "");
                    reachParams.put("level_id", trackEvent.getLevelId());
                    String ad_type = "";
                    switch (trackEvent.getAdType()) {
                        case 1:
                            ad_type = "video";
                            break;
                        case 2:
                            ad_type = "plaque";
                            break;
                        case 3:
                            ad_type = "splash";
                            break;
                        case 4:
                            ad_type = "banner";
                            break;
                        case 5:
                            ad_type = "msg";
                            break;
                        case 6:
                            ad_type = "icon";
                            break;
                    }
                    reachParams.put("ad_type", ad_type);
                    reachParams.put("sdk_type", type + "");
                    reachParams.put("duration_type", trackEvent.getDurationType() + "");
                    reachParams.put("ecpm_arpu", trackEvent.getEcpmValue() + "");
                    reachParams.put("dual_trigger", trackEvent.getDualTrigger() + "");
                    reachParams.put("ecpm_type", trackEvent.getEcpmType() + "");
                }
                // Runs asynchronously. The event is reported, the analytics payload is sent and
                // onReportSuccess is called only when the server answers with approval.
                checkNetworkReport(event, new ReportCallback() {
                    @Override
                    public void onResult(boolean isReport) {
                        if (isReport) {
                            reportEvent(event, map);
                            try {
                                if (reachParams.size() > 0) {
                                    DNAnalyticsAgent.trackEvents("reyun_strategy_reach", reachParams);
                                }
                            } catch (Throwable e) {
                            }
                            onReportSuccess(event);
                        }
                    }
                });
            } else {
                // Report types 3, 4 and 6 skip the server check.
                reportEvent(event, map);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the config server on a new thread whether this event may be reported. It makes up to 3
     * attempts, and any outcome other than an approving answer delivers false to the callback.
     */
    void checkNetworkReport(final String event, final ReportCallback reportCallback) {
        new Thread() {
            @Override
            public void run() {
                LogUtil.d("track-manager", " checkReportEnable  get_net_state = " + Utils.get_net_state());
                // With no network the request is skipped, and the callback gets false at the end.
                if (Utils.get_net_state() != 0) {
                    int times = 3;
                    String url = "";
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("appid", Utils.get_appid());
                        jobj.put("prjid", Utils.get_prjid());
                        jobj.put("android_id", Utils.get_androidid());
                        jobj.put("imei", Utils.get_imei());
                        jobj.put("oaid", Utils.get_oaid());
                        if (type == 0) {
                            jobj.put("type", "reyun");
                        } else if (type == 1) {
                            jobj.put("type", "headline");
                        } else if (type == 2) {
                            jobj.put("type", "gdt");
                        }
                        jobj.put("event", event);
                        LogUtil.d("track-manager", " jobj  toString  : " + jobj.toString());
                        url = cfgServer + "v1/checkReyunEvent" + "?value=" + EncodeUtil.encode(jobj.toString()) + "";
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(url)) {
                        // A non-200 response is retried at once, with no delay. Three failures
                        // fall through to false.
                        while (times > 0) {
                            HttpClient request = new HttpClient();
                            HttpResponse response = request.get(url);
                            if (response.getCode() == 200) {
                                try {
                                    LogUtil.d("track-manager", " body  = " + response.getBody());
                                    JSONObject body = new JSONObject(response.getBody());
                                    // Approval needs an HTTP 200 and a body field "code" equal to
                                    // 200. A missing field means false.
                                    boolean res = body.has("code") && body.getInt("code") == 200;
                                    if (null != reportCallback) {
                                        reportCallback.onResult(res);
                                    }
                                    return;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // An unparseable body stops the retries and falls through to
                                    // false.
                                    break;
                                }
                            }
                            times--;
                        }
                    }
                }
                if (null != reportCallback) {
                    reportCallback.onResult(false);
                }
            }
        }.start();
    }

    /**
     * Counts every call for this event name in preferences before looking at the rules, so the
     * count grows even when no rule exists yet.
     */
    void checkCustomEvent(final String event, Map<String, String> map) {
        try {
            LogUtil.d("track-manager", "checkCustomer     event = " + event);
            String prefix = "reyun_";
            if (type != 0) {
                prefix = "track_type_" + type + "_";
            }
            String countKey = prefix + "customer__" + event;
            // The count includes this call. For example, a third call stores and uses 3.
            int customCount = PrefsUtil.getInt(countKey, 0) + 1;
            PrefsUtil.putInt(countKey, customCount);
            Vector<TrackEvent> customEvents = eventsByType.get(4);
            if (customEvents == null || customEvents.size() <= 0) {
                return;
            }
            Iterator<TrackEvent> eventIterator = customEvents.iterator();
            while (eventIterator.hasNext()) {
                TrackEvent customEvent = eventIterator.next();
                // Names are compared case-insensitively. A rule with times 3 matches the third
                // call and every later one.
                if (!customEvent.getCustomerEvent().equalsIgnoreCase(event) ||
                        customCount < customEvent.getTimes()) {
                    continue;
                }
                if (null == map) {
                    map = new HashMap<>();
                }
                // Creates the map if the caller passed null, then puts the running count in
                // param9. The same map is shared by all matching rules and is also the one
                // triggerEvent adds ad keys to.
                map.put("param9", String.valueOf(customCount));
                triggerEvent(customEvent.getEvent(),
                        customEvent.getReportType(),
                        customEvent.getReportRatio(),
                        map, customEvent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for one ad event. It sorts the ad into a category from 1 to 6, updates the
     * persisted count, ecpm and revenue counters, and then runs the revenue, ad-count and ecpm
     * checks in that order. A map with "out" set to "1" is ignored.
     */
    void onAdReport(Map<String, String> map) {
        LogUtil.i("track-manager", "checkAD");
        if (null == map) {
            return;
        }
        try {
            String isOut = map.get("out");
            LogUtil.i("track-manager", "out: " + isOut);
            if (!TextUtils.isEmpty(isOut) && "1".equals(isOut)) {
                LogUtil.i("track-manager", "not report");
                return;
            }
            // A missing ad_type throws here. The outer catch ends the call before any counter
            // changes.
            String adType = map.get("ad_type").toLowerCase();
            int adTypeVal = -1;
            // Banner is tested before video, and "minivideo" goes to category 6, not 1. For
            // example, "MiniVideo_x" lowercases and maps to 6.
            if (adType.contains("plaque")) {
                adTypeVal = 2;
            } else if (adType.contains("splash")) {
                adTypeVal = 3;
            } else if (adType.contains("banner")) {
                adTypeVal = 4;
            } else if (adType.contains("video") && !adType.contains("minivideo")) {
                adTypeVal = 1;
            } else if (adType.contains("msg") || adType.contains("yuans")) {
                adTypeVal = 5;
            } else if (adType.contains("icon") || adType.contains("minivideo")) {
                adTypeVal = 6;
            }
            if (adTypeVal == -1) {
                LogUtil.e("track-manager", "adType is error ,type is " + adType);
                return;
            }
            LogUtil.d("track-manager", "checkAD   ");
            String prefix = "reyun_";
            if (type != 0) {
                prefix = "track_type_" + type + "_";
            }
            String wb_root_key = prefix + "wb_ad_type_" + adTypeVal;
            int adCnt = PrefsUtil.getInt(wb_root_key, 0) + 1;
            int ecpm = 0;
            if (map.containsKey("ecpm")) {
                // A non-numeric ecpm throws before any counter is written, so nothing is recorded
                // for the ad. A missing ecpm counts as 0.
                ecpm = Integer.parseInt(map.get("ecpm"));
            }
            String totalCountKey = prefix + "type_" + adTypeVal + "_total_counts";
            String totalEcpmKey = prefix + "type_" + adTypeVal + "_total_ecpm_counts";
            int totalCounts = PrefsUtil.getInt(totalCountKey, 0);
            int totalEcpms = PrefsUtil.getInt(totalEcpmKey, 0);
            // The ad count and the ecpm sum per category feed the average that triggerEvent
            // reports.
            totalCounts++;
            totalEcpms += ecpm;
            PrefsUtil.putInt(totalCountKey, totalCounts);
            PrefsUtil.putInt(totalEcpmKey, totalEcpms);
            String arpuPrefix = "reyun_";
            if (type != 0) {
                arpuPrefix = "track_type_" + type + "_";
            }
            // This uses the same prefix as above. The total is stored before checkArpuEvents reads
            // it back, so the current ad is already included.
            int totalArpu = PrefsUtil.getInt(arpuPrefix + "total_arpu", 0);
            totalArpu += ecpm;
            PrefsUtil.putInt(arpuPrefix + "total_arpu", totalArpu);
            // The display count is stored last. Both the ad-count rules and the ad-count key read
            // in triggerEvent see the value that includes this ad.
            PrefsUtil.putInt(wb_root_key, adCnt);
            checkArpuEvents(map);
            checkAdEvent(adTypeVal, adCnt, map);
            checkEcpmEvents(adTypeVal, adCnt, map);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies each ecpm rule for this ad category, using the ad's ecpm and persisted counters
     * keyed by the rule's event name. Every matching ad first raises the per-rule ad count
     * totalCounts. The ecpm type then picks one of several tests: a run of consecutive ads at or
     * above the value, a count of such ads, an average over the first N ads, or a running sum,
     * some also needing a minimum ad count. break and continue inside the switch both move on to
     * the next rule.
     */
    void checkEcpmEvents(int adType, int adCnt, Map<String, String> map) {
        try {
            LogUtil.d("track-manager", "checkEcpm      ");
            Vector<TrackEvent> ecpmEvents = eventsByType.get(2);
            if (ecpmEvents == null || ecpmEvents.size() <= 0) {
                return;
            }
            // Iterates over a copy, for the same reason as checkAdEvent.
            Iterator<TrackEvent> eventIterator = new Vector<>(ecpmEvents).iterator();
            while (eventIterator.hasNext()) {
                TrackEvent ecpmEvent = eventIterator.next();
                if (adType == ecpmEvent.getAdType() && map.containsKey("ecpm")) {
                    try {
                        int ecpm = Integer.parseInt(map.get("ecpm"));
                        String prefix = "reyun_";
                        if (type != 0) {
                            prefix = "track_type_" + type + "_";
                        }
                        int totalCounts = PrefsUtil.getInt(prefix + ecpmEvent.getEvent() + "_counts", 0);
                        totalCounts++;
                        PrefsUtil.putInt(prefix + ecpmEvent.getEvent() + "_counts", totalCounts);
                        // Type 0 only counts the ad, and an unknown type does the same.
                        switch (ecpmEvent.getEcpmType()) {
                            case 0:
                                break;
                            case 1:
                                // Type 1 requires consecutive ads at or above the value. One ad
                                // below it stores -1, which ends the run for good, and also sets
                                // the event's report counter to 1. After that, the once-only
                                // report types and removeExpiredEvents treat the event as already
                                // reported.
                                if (ecpm < ecpmEvent.getEcpmValue()) {
                                    PrefsUtil.putInt(prefix + ecpmEvent.getEvent() + "_ecpm_counts", -1);
                                    PrefsUtil.putInt(prefix + ecpmEvent.getEvent(), 1);
                                } else {
                                    int anyCounts = PrefsUtil.getInt(prefix + ecpmEvent.getEvent() + "_ecpm_counts", 0);
                                    if (anyCounts < 0) break;
                                    PrefsUtil.putInt(prefix + ecpmEvent.getEvent() + "_ecpm_counts", ++anyCounts);
                                    // For example, with value 50 and times 3, ecpms of 60, 70 and
                                    // 80 reach a run of 3 and trigger on the third ad. Every later
                                    // qualifying ad triggers again.
                                    if (anyCounts < ecpmEvent.getTimes()) break;
                                    triggerEvent(ecpmEvent.getEvent(),
                                            ecpmEvent.getReportType(),
                                            ecpmEvent.getReportRatio(),
                                            map, ecpmEvent);
                                }
                                continue;
                            // Type 2 counts qualifying ads that need not be consecutive. Low ads
                            // are skipped without any reset.
                            case 2: {
                                if (ecpm < ecpmEvent.getEcpmValue()) continue;
                                int anyCounts = PrefsUtil.getInt(prefix + ecpmEvent.getEvent() + "_any_counts", 0);
                                PrefsUtil.putInt(prefix + ecpmEvent.getEvent() + "_any_counts", ++anyCounts);
                                if (anyCounts < ecpmEvent.getTimes()) continue;
                                triggerEvent(ecpmEvent.getEvent(),
                                        ecpmEvent.getReportType(),
                                        ecpmEvent.getReportRatio(),
                                        map, ecpmEvent);
                                continue;
                            }
                            // Type 3 averages over the first `times` ads only. Once more ads than
                            // that have been seen, the rule is skipped.
                            case 3: {
                                LogUtil.d("track-manager", "checkEcpm     totalCounts = " + totalCounts + " ,getTimes = " + ecpmEvent.getTimes());
                                if (totalCounts > ecpmEvent.getTimes()) {
                                    continue;
                                }
                                int totalEcpm = PrefsUtil.getInt(prefix + ecpmEvent.getEvent() + "_ecpm", 0);
                                totalEcpm += ecpm;
                                LogUtil.d("track-manager", "checkEcpm   AVGRAGE   totalEcpm = " + totalEcpm
                                        + " totalCounts = " + totalCounts
                                        + " times = " + ecpmEvent.getTimes()
                                        + " ,getEcpmValue = " + ecpmEvent.getEcpmValue());
                                PrefsUtil.putInt(prefix + ecpmEvent.getEvent() + "_ecpm", totalEcpm);
                                // The sum is always divided by `times`, not by the ads seen so
                                // far. For example, with times 4 and value 50, ecpms of 100 and
                                // 100 give 200 / 4 = 50 and trigger on the second ad.
                                if (!(totalEcpm * 1.0f / ecpmEvent.getTimes() >= ecpmEvent.getEcpmValue())) {
                                    continue;
                                }
                                triggerEvent(ecpmEvent.getEvent(),
                                        ecpmEvent.getReportType(),
                                        ecpmEvent.getReportRatio(),
                                        map, ecpmEvent);
                                continue;
                            }
                            // Type 4 triggers once the running ecpm sum reaches the value, and
                            // again on every ad after that.
                            case 4: {
                                int totalEcpm = PrefsUtil.getInt(prefix + ecpmEvent.getEvent() + "_ecpm", 0);
                                totalEcpm += ecpm;
                                PrefsUtil.putInt(prefix + ecpmEvent.getEvent() + "_ecpm", totalEcpm);
                                if (totalEcpm < ecpmEvent.getEcpmValue()) continue;
                                triggerEvent(ecpmEvent.getEvent(),
                                        ecpmEvent.getReportType(),
                                        ecpmEvent.getReportRatio(),
                                        map, ecpmEvent);
                                continue;
                            }
                            // Type 11 is type 1 with an extra gate: the rule's ad count must also
                            // reach getDualTrigger. Once the run has reached `times`, a low ad no
                            // longer breaks it and can still trigger. A broken run (-1) skips
                            // qualifying ads.
                            case 11: {
                                int anyCounts = PrefsUtil.getInt(prefix + ecpmEvent.getEvent() + "_ecpm_counts", 0);
                                if (ecpm < ecpmEvent.getEcpmValue()) {
                                    if (anyCounts >= ecpmEvent.getTimes()) {
                                        // For example, with times 2 and a dual trigger of 5, a run
                                        // of two qualifying ads followed by low ones triggers from
                                        // the fifth ad on.
                                        if (totalCounts >= ecpmEvent.getDualTrigger()) {
                                            triggerEvent(ecpmEvent.getEvent(),
                                                    ecpmEvent.getReportType(),
                                                    ecpmEvent.getReportRatio(),
                                                    map, ecpmEvent);
                                        }
                                    } else {
                                        PrefsUtil.putInt(prefix + ecpmEvent.getEvent() + "_ecpm_counts", -1);
                                    }
                                } else if (anyCounts >= 0) {
                                    PrefsUtil.putInt(prefix + ecpmEvent.getEvent() + "_ecpm_counts", ++anyCounts);
                                    LogUtil.d("track-manager", "checkEcpm     any_counts = " + anyCounts + " ,times " + ecpmEvent.getTimes());
                                    if (anyCounts >= ecpmEvent.getTimes() &&
                                            totalCounts >= ecpmEvent.getDualTrigger()) {
                                        triggerEvent(ecpmEvent.getEvent(),
                                                ecpmEvent.getReportType(),
                                                ecpmEvent.getReportRatio(),
                                                map, ecpmEvent);
                                    }
                                    break;
                                }
                                continue;
                            }
                            // Type 12 is type 2 with the extra minimum ad count. Once both
                            // thresholds are met, low ads trigger as well.
                            case 12: {
                                int anyCounts = PrefsUtil.getInt(prefix + ecpmEvent.getEvent() + "_any_counts", 0);
                                if (ecpm >= ecpmEvent.getEcpmValue()) {
                                    PrefsUtil.putInt(prefix + ecpmEvent.getEvent() + "_any_counts", ++anyCounts);
                                }
                                if (anyCounts < ecpmEvent.getTimes() ||
                                        totalCounts < ecpmEvent.getDualTrigger()) {
                                    continue;
                                }
                                triggerEvent(ecpmEvent.getEvent(),
                                        ecpmEvent.getReportType(),
                                        ecpmEvent.getReportRatio(),
                                        map, ecpmEvent);
                                break;
                            }
                            // Type 13 is type 3 with the extra minimum ad count. The sum stops
                            // growing after `times` ads, but the average check still runs on later
                            // ads.
                            case 13: {
                                int totalEcpm = PrefsUtil.getInt(prefix + ecpmEvent.getEvent() + "_ecpm", 0);
                                // For example, with times 3, value 40 and a dual trigger of 5,
                                // ecpms of 50, 40 and 30 sum to 120, an average of 40. The rule
                                // then triggers from the fifth ad on.
                                if (totalCounts <= ecpmEvent.getTimes()) {
                                    totalEcpm += ecpm;
                                    LogUtil.d("track-manager", "checkECPM   _COUNTS_AVGRAGE  totalEcpm = " + totalEcpm
                                            + " totalCounts = " + totalCounts
                                            + " times = " + ecpmEvent.getTimes());
                                    PrefsUtil.putInt(prefix + ecpmEvent.getEvent() + "_ecpm", totalEcpm);
                                }
                                if (totalCounts < ecpmEvent.getDualTrigger() ||
                                        !(totalEcpm * 1.0f / ecpmEvent.getTimes() >= ecpmEvent.getEcpmValue())) {
                                    continue;
                                }
                                triggerEvent(ecpmEvent.getEvent(),
                                        ecpmEvent.getReportType(),
                                        ecpmEvent.getReportRatio(),
                                        map, ecpmEvent);
                                break;
                            }
                            // Type 14 is type 4 with the extra minimum ad count.
                            case 14: {
                                int totalEcpm = PrefsUtil.getInt(prefix + ecpmEvent.getEvent() + "_ecpm", 0);
                                totalEcpm += ecpm;
                                PrefsUtil.putInt(prefix + ecpmEvent.getEvent() + "_ecpm", totalEcpm);
                                if (totalCounts < ecpmEvent.getDualTrigger() || totalEcpm < ecpmEvent.getEcpmValue()) {
                                    continue;
                                }
                                triggerEvent(ecpmEvent.getEvent(),
                                        ecpmEvent.getReportType(),
                                        ecpmEvent.getReportRatio(),
                                        map, ecpmEvent);
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored rules with those in a JSON array, then drops rules that no longer apply
     * and starts the online-time thread if time rules remain. It always notifies the listener,
     * even for an empty string. A launch entry with category 1 and times 0 is not stored; it
     * causes a launch report after the notice.
     */
    void parseConfig(String cfg) {
        boolean hasLaunch = false;
        if (!TextUtils.isEmpty(cfg)) {
            synchronized (eventsByType) {
                try {
                    // Buckets 1 to 6 are cleared here. Rules in bucket 7 stay from earlier loads.
                    for (int i = 1; i <= 6; i++) {
                        Vector<TrackEvent> eventList = eventsByType.get(i);
                        if (eventList != null && eventList.size() != 0) {
                            eventList.clear();
                        }
                    }
                    JSONArray jArray = new JSONArray(cfg);
                    // Set before any entry is skipped, so a launch-only config still counts 1.
                    eventCount = jArray.length();
                    if (jArray.length() > 0) {
                        LogUtil.d("track-manager", "parseCfg     jsonArray = " + jArray.length());
                        for (int index = 0; index < jArray.length(); index++) {
                            JSONObject obj = (JSONObject) jArray.get(index);
                            if (obj != null) {
                                TrackEvent event = new TrackEvent();
                                event.parse(obj);
                                // a launch entry without duration is reported right after parsing
                                if (event.getEvent().equals("launch") &&
                                        event.getEventType() == 1 &&
                                        event.getTimes() == 0) {
                                    hasLaunch = true;
                                    continue;
                                }
                                // An event type outside 1 to 7 has no bucket, and its rule is
                                // skipped.
                                Vector<TrackEvent> bucket = eventsByType.get(event.getEventType());
                                if (bucket != null) {
                                    bucket.add(event);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs outside the lock block. It takes the same lock itself.
            removeExpiredEvents();
            if (eventsByType.size() > 0 && eventsByType.get(1) != null) {
                if (eventsByType.get(1).size() > 0) {
                    startOnlineThread();
                }
            }
        }
        // Listeners get this even when the config was empty, so a failed fetch that passes ""
        // still ends the waiting.
        if (listener != null) {
            listener.onConfigLoaded(type);
        }
        // The launch report comes after the config-loaded notice.
        if (hasLaunch) {
            reportEvent("launch", new HashMap<String, String>());
        }
    }

    /**
     * The final step for every event. A launch persists the active flag for this type, so
     * checkActiveFlag does not load the launch config again, and init reports the launch again on
     * later starts.
     */
    void reportEvent(String event, Map<String, String> map) {
        try {
            LogUtil.i("track-manager", " report  event = " + event + "  , map = " + (map != null ? map.toString() : "null"));
            if ("launch".equals(event)) {
                // Stored before the listener runs, even when no listener is set.
                PrefsUtil.putInt("track_active_flag_" + type, 1);
            }
            if (listener != null) {
                listener.onEvent(event, type, map);
                // For type -1 the listener is released after the launch, so later events of that
                // instance reach no one.
                if (type == -1 &&
                        "launch".equals(event)) {
                    listener = null;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Triggers every revenue rule whose threshold the persisted total has reached. onAdReport has
     * already added this ad's ecpm to that total. Once reached, the rule matches on every later ad
     * that has an ecpm.
     */
    void checkArpuEvents(Map<String, String> map) {
        try {
            if (map == null ||
                    !map.containsKey("ecpm")) {
                return;
            }
            LogUtil.d("track-manager", "checkArpu ");
            int ecpm = Integer.parseInt(map.get("ecpm"));
            String prefix = "reyun_";
            if (type != 0) {
                prefix = "track_type_" + type + "_";
            }
            // The per-type revenue total that onAdReport keeps. This is the same key triggerEvent
            // divides by 1000 for param5.
            int totalArpu = PrefsUtil.getInt(prefix + "total_arpu", 0);
            Vector<TrackEvent> arpuEvents = eventsByType.get(6);
            if (arpuEvents == null || arpuEvents.size() <= 0) {
                return;
            }
            Iterator<TrackEvent> eventIterator = new Vector<>(arpuEvents).iterator();
            while (eventIterator.hasNext()) {
                TrackEvent arpuEvent = eventIterator.next();
                if (totalArpu >= arpuEvent.getEcpmValue()) {
                    triggerEvent(arpuEvent.getEvent(),
                            arpuEvent.getReportType(),
                            arpuEvent.getReportRatio(),
                            map, arpuEvent);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Run every 5 seconds by the polling thread. Each time rule is compared with the total its
     * duration type names, and the reached total is sent as param10.
     */
    void checkOnlineTimeEvents() {
        try {
            Vector<TrackEvent> timeEvents = eventsByType.get(1);
            LogUtil.e("track-manager", "checkOnlineTimeEvents     timeEvents.size =  " + timeEvents.size());
            if (timeEvents == null || timeEvents.size() <= 0) {
                return;
            }
            Iterator<TrackEvent> eventIterator = timeEvents.iterator();
            while (eventIterator.hasNext()) {
                TrackEvent timeEvent = eventIterator.next();
                int times = timeEvent.getTimes();
                int timeType = timeEvent.getDurationType();
                LogUtil.d("track-manager", "checkOnlineTimeEvents   times = " + times + "  , timeType = " + timeType);
                LogUtil.d("track-manager", "checkOnlineTimeEvents   onLineTime = " + onLineTime + "  , dayTotalOnlineTime = " + dayTotalOnlineTime + "  , totalOnlineTime24H = " + totalOnlineTime24H + "  , totalOnlineTime = " + totalOnlineTime);
                HashMap<String, String> map = new HashMap<>();
                // 1: cumulative, 2: today, 3: this session, 4: first 24 hours
                if (timeType == 1 && totalOnlineTime >= times) {
                    map.put("param10", String.valueOf(totalOnlineTime));
                } else if (timeType == 2 && isLaunchDay() && dayTotalOnlineTime >= times) {
                    map.put("param10", String.valueOf(dayTotalOnlineTime));
                } else if (timeType == 3 && onLineTime >= times) {
                    map.put("param10", String.valueOf(onLineTime));
                } else if (timeType == 4 && totalOnlineTime24H >= times) {
                    map.put("param10", String.valueOf(totalOnlineTime24H));
                } else {
                    continue;
                }
                triggerEvent(timeEvent.getEvent(),
                        timeEvent.getReportType(),
                        timeEvent.getReportRatio(),
                        map, timeEvent);
            }
            // Drops once-only rules that have now been counted, so the polling thread can stop
            // when none are left.
            removeExpiredEvents();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a launch config like any other. For type -1 it then reports the launch only if the
     * config had no entries at all; otherwise it sets a persisted marker.
     */
    void applyLaunchConfig(String config) {
        parseConfig(config);
        if (type == -1) {
            // A config holding only a plain launch entry has already reported through parseConfig,
            // and eventCount 1 sends it to the marker branch.
            if (isEventsEmpty() && eventCount == 0) {
                reportLaunch();
            } else {
                PrefsUtil.putInt("sdk_track_person_flag", 1);
            }
        }
    }

    /**
     * Drops rules that can no longer fire. Report type 1 is dropped once counted or after the
     * launch day, type 2 once counted, and type 3 after the launch day. A rule with duration type
     * 2 is dropped after the launch day whatever its report type. Types 4, 5 and 6 stay, and
     * triggerEvent limits them.
     */
    void removeExpiredEvents() {
        try {
            synchronized (eventsByType) {
                for (int index = 1; index <= 6; index++) {
                    Vector<TrackEvent> eventList = eventsByType.get(index);
                    if (eventList != null && eventList.size() != 0) {
                        Iterator<TrackEvent> eventIterator = eventList.iterator();
                        while (eventIterator.hasNext()) {
                            TrackEvent event = eventIterator.next();
                            String prefix = "reyun_";
                            if (type != 0) {
                                prefix = "track_type_" + type + "_";
                            }
                            int eventCount = PrefsUtil.getInt(prefix + event.getEvent(), 0);
                            // && binds tighter than ||, so the last test reads as duration type 2
                            // and not the launch day.
                            if ((event.getReportType() == 1 &&
                                    (eventCount > 0 || !isLaunchDay())) ||
                                    (event.getReportType() == 2 &&
                                            eventCount > 0) ||
                                    (event.getReportType() == 3 &&
                                            !isLaunchDay()) ||
                                    event.getDurationType() == 2 &&
                                            !isLaunchDay()) {
                                eventIterator.remove();
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after each server-approved report of report types 1, 2 or 5. Its body is empty here.
     */
    void onReportSuccess(String event) {
    }

    /**
     * Gets the launch config on a new thread. It tries the server 3 times, then a fallback source,
     * and reports a plain launch whenever neither gives a non-empty rule list.
     */
    void fetchLaunchConfig() {
        new Thread() {
            public void run() {
                String url = "";
                LogUtil.d("track-manager", " getLaunchCfg  run  " + Utils.get_net_state());
                if (Utils.get_net_state() != 0) {
                    String str;
                    int times = 3;
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("appid", Utils.get_appid());
                        jobj.put("pid", Utils.get_prjid());
                        jobj.put("cha", Utils.getSubChannel());
                        url = cfgServer + LAUNCH_CFG_PATH + EncodeUtil.encode(jobj.toString());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(url)) {
                        while (times > 0) {
                            LogUtil.d("track-manager", " getLaunchCfg  times  " + times);
                            HttpClient request = new HttpClient();
                            HttpResponse response = request.get(url);
                            // Non-200 responses are retried at once, with no delay.
                            if (response.getCode() == 200) {
                                try {
                                    str = response.getBody();
                                    LogUtil.d("track-manager", " body  = " + str);
                                    JSONObject body = new JSONObject(str);
                                    if (body.has("data")) {
                                        JSONArray jsonArray = body.getJSONArray("data");
                                        // The data array is cached even when empty. An empty cache
                                        // string still makes loadLaunchConfig fetch again.
                                        PrefsUtil.putString("reyun_launch_cfg", jsonArray.toString());
                                        if (jsonArray.length() > 0) {
                                            applyLaunchConfig(jsonArray.toString());
                                            return;
                                        }
                                    }
                                    // A 200 response with no data, or with an empty array, ends in
                                    // a plain launch report.
                                    reportLaunch();
                                    return;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A bad body skips the remaining tries and goes to the
                                    // fallback.
                                    break;
                                }
                            }
                            times--;
                        }
                    }
                    try {
                        // The fallback key combines a CFG_TYPES entry with a fixed address. (type
                        // + 1) % 4 maps type -1 to entry 0 and type 2 to entry 3.
                        str = Utils.get_ddCfg(CFG_TYPES[(type + 1) % CFG_TYPES.length] + "https://config-server.example/getDefaultByReyunCfg", "track999999");
                        if (!TextUtils.isEmpty(str)) {
                            JSONObject body = new JSONObject(str);
                            if (body.has("data")) {
                                JSONArray jsonArray = body.getJSONArray("data");
                                if (jsonArray.length() > 0) {
                                    applyLaunchConfig(jsonArray.toString());
                                    LogUtil.d("track-manager", " getLaunchCfg  use  doudi  cfg  ");
                                    return;
                                }
                            }
                            reportLaunch();
                            LogUtil.d("track-manager", " getLaunchCfg  use  doudi  cfg  ");
                            return;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // Reached with no network, after a fallback that threw, or after an empty fallback
                // result.
                reportLaunch();
            }
        }.start();
    }

    /**
     * Prefers the cached launch config, which runs synchronously on the caller's thread. Only with
     * no cache does it start the network fetch.
     */
    void loadLaunchConfig() {
        String cacheCfg = PrefsUtil.getString("reyun_launch_cfg", "");
        if (!TextUtils.isEmpty(cacheCfg)) {
            applyLaunchConfig(cacheCfg);
        } else {
            fetchLaunchConfig();
        }
    }

    /**
     * Gets this type's rules once per buy id. It returns at once if a config is already cached
     * under that key, tries the server 3 times 3 seconds apart, and then tries the fallback
     * source. With no network it sleeps 30 seconds and starts over on a new thread, and repeats
     * until a network is found.
     */
    public void fetchDnConfig() {
        new Thread() {
            public void run() {
                String url = "";
                LogUtil.d("track-manager", " initCfg  run  " + Utils.get_net_state());
                String buyID = Utils.getBuyID();
                // The cache key includes the buy id, so a new buy id misses the cache and fetches
                // again.
                String cfg_key = HashUtil.hash("track_cfg_dn_" + type + buyID);
                if (!TextUtils.isEmpty(PrefsUtil.getString(cfg_key, ""))) {
                    LogUtil.d("track-manager", " use locol cfg ");
                    return;
                }
                if (Utils.get_net_state() != 0) {
                    int times = 3;
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("appid", Utils.get_appid());
                        jobj.put("pid", Utils.get_prjid());
                        jobj.put("cha", Utils.getSubChannel());
                        jobj.put("buy_id", buyID);
                        jobj.put("buy_act", Utils.getBuyAct());
                        LogUtil.d("track-manager", " jobj  toString  : " + jobj.toString());
                        // cfgUrls has entries only for types 0 to 2. init calls this only for type
                        // 0 and above.
                        url = cfgUrls[type] + EncodeUtil.encode(jobj.toString());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(url)) {
                        do {
                            UmengNative.event("sdk_track_cfg_req");
                            HttpClient request = new HttpClient();
                            HttpResponse response = request.get(url);
                            if (response.getCode() == 200) {
                                UmengNative.event("sdk_track_cfg_resp");
                                try {
                                    String str = response.getBody();
                                    LogUtil.d("track-manager", "type = " + type + " body  = " + str);
                                    JSONObject body = new JSONObject(str);
                                    if (body.has("data")) {
                                        JSONArray jsonArray = body.getJSONArray("data");
                                        if (jsonArray != null && jsonArray.length() > 0) {
                                            UmengNative.event("sdk_track_cfg_parse_succ");
                                            // Only a changed rule list is parsed again, because
                                            // loadLocalConfig has already parsed the cached one.
                                            if (!jsonArray.toString().equals(PrefsUtil.getString(cfg_key, ""))) {
                                                parseConfig(jsonArray.toString());
                                            }
                                        }
                                        // The response is cached even when the array is empty. An
                                        // empty string does not count as cached, so the next call
                                        // fetches again.
                                        PrefsUtil.putString(cfg_key, jsonArray.toString());
                                    } else {
                                        // Missing data, or a bad body, still notifies the listener
                                        // through parseConfig with an empty string.
                                        parseConfig("");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    parseConfig("");
                                }
                                return;
                            }
                            // Counts the failed attempt, then waits 3000 ms before the next try.
                            UmengNative.event("sdk_track_cfg_resp_fail");
                            times--;
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } while (times > 0);
                        try {
                            // Indexed by type + 1 without a modulo, so type 0 picks entry 1. A
                            // fallback config is parsed but not cached.
                            String str = Utils.get_ddCfg(CFG_TYPES[type + 1] + "https://config-server.example/getDefaultByReyunCfg", "track999999");
                            if (!TextUtils.isEmpty(str)) {
                                JSONObject body = new JSONObject(str);
                                LogUtil.d("track-manager", " getNetCfg  use  doudi  cfg  ");
                                if (body.has("data")) {
                                    JSONArray jsonArray = body.getJSONArray("data");
                                    LogUtil.d("track-manager", " getNetCfg  use  doudi  cfg   jsonArray size is" + jsonArray.length());
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        parseConfig(jsonArray.toString());
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        // Sleeps on this thread, then starts a new fetch thread rather than
                        // looping here.
                        Thread.sleep(30 * 1000);
                        fetchDnConfig();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Parses the cached per-type config at once, so rules apply before the network fetch finishes.
     */
    void loadLocalConfig() {
        String cfg_key = HashUtil.hash("track_cfg_dn_" + type + Utils.getBuyID());
        String dn_cfg = PrefsUtil.getString(cfg_key, "");
        if (!TextUtils.isEmpty(dn_cfg)) {
            LogUtil.d("track-manager", "initLocal  type : " + type + " ,cfg : " + dn_cfg);
            parseConfig(dn_cfg);
        }
    }

    /**
     * Starts the per-type config fetch, first waiting until the stored channel flag is 1 unless
     * this is a sub-pack. If the buy id is not known yet, it also refetches once a usable channel
     * id arrives.
     */
    void initConfigFetch() {
        // The waiting thread polls every 1500 ms and never gives up.
        if (PrefsUtil.getInt("wb_channel_got", 0) != 1 && !Utils.isSubPack()) {
            new Thread() {
                public void run() {
                    super.run();
                    do {
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (PrefsUtil.getInt("wb_channel_got", 0) != 1);
                    fetchDnConfig();
                }
            }.start();
        } else {
            fetchDnConfig();
        }
        // An empty buy id, or one equal to "notMatch", means the cache key is not final yet. The
        // listener fetches again once a real channel id is reported, and a new key bypasses the
        // old cache.
        if ((TextUtils.isEmpty(Utils.getNormalBuyID()) || TextUtils.equals(Utils.getNormalBuyID(), "notMatch"))
                && PrefsUtil.getInt("wb_channel_got", 0) == 1) {
            CoreManager.getInstance2().addBuyChannelListener(new CoreManager.BuyChannelListener() {
                @Override
                public void onBuyChannelChanged(String channelId, String channelExtra) {
                    LogUtil.d("track-manager", " addAlwaysChResultListener  onResult , channel1 = " + channelId);
                    if (!TextUtils.isEmpty(channelId) && !TextUtils.equals(channelId, "notMatch")) {
                        fetchDnConfig();
                    }
                }
            });
        }
    }

    /**
     * Must run before anything else. It records the first launch date and time once, restores the
     * persisted online totals, starts timing, and creates the buckets. For type 0 and above it
     * then loads and fetches rules.
     */
    public void init() {
        if (PrefsUtil.getString("launch_date", "").equals("")) {
            PrefsUtil.putString("launch_date", getTodayDate());
        }
        if (PrefsUtil.getLong("reyun_launch_time", 0L) == 0) {
            PrefsUtil.putLong("reyun_launch_time", System.currentTimeMillis());
        }
        // The session total always starts at zero. The all-time and launch-day totals carry over
        // from earlier runs.
        onLineTime = 0;
        totalOnlineTime = PrefsUtil.getLong("reyun_totalOnlineTime", 0L);
        dayTotalOnlineTime = PrefsUtil.getLong("reyun_dayTotalOnlineTime", 0L);
        totalOnlineTime24H = PrefsUtil.getLong("reyun_d24HoursTotalOnlineTime", 0L);
        // After the first 24 hours the 24-hour total is cleared, both here and in storage, so it
        // stops counting.
        if (!isWithin24Hours()) {
            totalOnlineTime24H = 0;
            PrefsUtil.putLong("reyun_d24HoursTotalOnlineTime", 0L);
        }
        onlineStartTime = Utils.getElapsedRealtime();
        onlineTiming = true;
        // The buckets must exist before any config is parsed, because parseConfig drops the rules
        // of a missing bucket.
        for (int index = 1; index <= 7; index++) {
            eventsByType.put(index, new Vector<TrackEvent>());
        }
        // Type -1 gets its rules only through the launch-config path.
        if (type >= 0) {
            loadLocalConfig();
            initConfigFetch();
        }
        // Once a launch has been reported, every later init reports the launch again, subject to
        // reportLaunch's flag check.
        if (PrefsUtil.getInt("track_active_flag_" + type, 0) == 1) {
            reportLaunch();
        }
    }
}
