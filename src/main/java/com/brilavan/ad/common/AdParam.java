/*
 * Models one ad source as a string map of parameters plus two separate state tracks. The first is
 * an integer status code (waiting, loaded, showing, finished, closed, load failed) that is
 * mirrored into the map and pushed to the native layer and ADManager. The second is an AdStatus
 * value that only moves forward and sends a tracking event to native code on each advance. SDK
 * adapters drive it through callbacks such as onNativeLoaded, reportLoadFail, onShown, onClicked,
 * onOpenSuccess and doClose, which update one or both tracks and notify ADManager, AdMonitor or
 * AdSdkCoordinator. The map comes from a constructor, parseParams, setParams or copyParamsFrom,
 * and it must exist before any put call. A static reportTrack sends separate splash events,
 * sharing one load start time across all instances.
 */
package com.brilavan.ad.common;

import android.text.TextUtils;
import android.util.ArrayMap;

import app.ads.util.AdKeyUtil;
import app.ads.util.JsonMapUtil;
import app.ads.splash.core.config.SplashConfig;

import com.brilavan.ad.nat.NativeData;
import com.brilavan.core.common.thread.TaskExecutor;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.Scheduler;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.core.kinetic.jni.ADNative;
import com.brilavan.core.kinetic.jni.UmengNative;
import com.brilavan.track.TrackManager;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class AdParam implements Serializable {
    public static int STATUS_WAITING = 1;
    public static int STATUS_LOADED = 3;
    public static int STATUS_LOAD_FAILED = 4;
    public static int STATUS_SHOWING = 5;
    public static int STATUS_FINISHED = 6;
    public static int STATUS_CLOSED = 8;

    public boolean ready;
    HashMap<String, String> params = null;
    /**
     * Guards onAdStart so its status update happens once.
     */
    boolean started = false;
    AdBidCallback callback = null;
    /**
     * Integer lifecycle code taken from the map's "status" entry (-1 when absent), then moved
     * through the STATUS_ constants and written back to the map by applyStatus.
     */
    int currentStatus;
    /**
     * Reporting state; updateStatus and markLoadFailed only let it move to a later AdStatus, so
     * the enum order defines the allowed sequence.
     */
    AdStatus adStatus = AdStatus.LOADING;
    private boolean opened = false;
    private boolean openFailed = false;
    private boolean shown = false;
    /**
     * Selects which extra event onOpenSuccess sends: 1, or 2 to 4; any other value sends none.
     */
    private int phase = 0;

    /**
     * Static, so all instances share one load start; it is set when a splash LOADING event is
     * tracked and read to time the following success or failure.
     */
    private static long loadStartTime;

    private AdCallback loadError = null;

    private StatusListener statusListener;
    private LoadListener loadListener;
    private CloseListener closeListener;
    /**
     * Extra tracking values; getEcpm prefers its "ecpm", and buildTrackParams copies all of it
     * last so its keys override the computed ones.
     */
    private ArrayMap<String, String> extras = null;
    /**
     * Elapsed-realtime mark set at construction and on each trackPause call; it is the base for
     * pauseTime and for load duration when firstLoadTime is zero.
     */
    private long lastElapsedTime = 0;
    private long firstLoadTime = 0;
    /**
     * Last status that applyStatus finished applying; changeStatus compares it with currentStatus
     * to tell whether an update is still in progress.
     */
    private int statusCode = 0;
    private int clickCount = 0;
    /**
     * Lets only the first click reach AdMonitor and the CLICKED state.
     */
    private boolean firstClick = true;
    /**
     * Sent as "err"; set only by markLoadFailed and cleared by updateStatus.
     */
    private String errorMsg = "";
    /**
     * Sent as "err2"; set by markLoadFailed and not cleared by updateStatus, so it stays in later
     * events.
     */
    private String errorDetail = "";


    /**
     * Milliseconds accumulated between successive trackPause calls.
     */
    private int pauseTime = 0;

    /**
     * Makes a later bidding failure report reason "2".
     */
    private boolean bidSucceeded = false;
    /**
     * Set by destroy; checkNotDestroyed then logs on each guarded call.
     */
    private boolean destroyed = false;

    public AdParam() {
        super();
        // Starts the load-duration clock used by buildTrackParams and gives trackPause its first
        // base.
        lastElapsedTime = Utils.getElapsedRealtime();
    }

    public AdParam(HashMap<String, String> item) {
        params = item;
        // Both status fields start equal, so the first changeStatus applies synchronously.
        currentStatus = statusCode = getIntParam("status");
        lastElapsedTime = Utils.getElapsedRealtime();
    }

    private String statusJson(AdStatus status) {
        // Serializes the full tracking payload for one AdStatus into the JSON string the native
        // event channel receives.
        return new JSONObject(buildTrackParams(status)).toString();
    }

    /**
     * Only logs a stack trace when the ad was destroyed; the caller still continues.
     */
    private void checkNotDestroyed() {
        if (destroyed) {
            try {
                throw new Exception("ADParam is destoryed,please check the caller");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Moves the reporting state to LOADFAIL once, building err and err2 from errorCode first, then
     * from sdkErrorCode tagged "_self_", then from a fixed fallback code. For example, agent "x",
     * type "plaque", sid "s1", an empty errorCode and sdkErrorCode "40" give err
     * "x_plaque_self_40" and err2 "s1_self_40".
     */
    private void markLoadFailed(String sdkErrorCode, String errorCode) {
        // An ordinal below LOADFAIL means the state is still between LOADING and LOADDATA; any
        // later state, such as LOADSUCC, ignores the failure.
        if (adStatus.ordinal() < AdStatus.LOADFAIL.ordinal()) {
            adStatus = AdStatus.LOADFAIL;
            if (!TextUtils.isEmpty(errorCode)) {
                errorMsg = getAgent() + "_" + getType() + "_" + errorCode;
                errorDetail = getSid() + "_" + errorCode;
            } else if (!TextUtils.isEmpty(sdkErrorCode)) {
                errorMsg = getAgent() + "_" + getType() + "_self_" + sdkErrorCode;
                errorDetail = getSid() + "_self_" + sdkErrorCode;
            } else {
                errorMsg = getAgent() + "_" + getType() + "_99999999";
                errorDetail = getSid() + "_99999999";
            }
            // Sent after the error strings are set so the payload carries err and err2; unlike
            // updateStatus, errorMsg is not cleared here.
            ADNative.nativeEventChanged(statusJson(adStatus));
        }
    }


    /**
     * Sends a bidding success or failure event tagged with sid, type, strategy and the current
     * ecpm.
     */
    private void reportBidding(boolean success) {
        HashMap<String, String> map = new HashMap();
        map.put("ad_sid", getSid());
        map.put("ad_type", getType());
        map.put("adsource_type", getType());
        String strategyType = getParam("strategyType");
        map.put("strategyType", strategyType);
        String strategyName = getParam("strategyName");
        map.put("strategy_name", strategyName);
        int ecpm = getEcpm();
        map.put("ecpm", ecpm+"");
        String event;
        if (!success) {
            event = "ad_bidding_fail";
            // Reason codes: "2" when a bid success was already recorded, "1" when the ad
            // had a positive ecpm, otherwise "3".
            String result = "3";
            if (bidSucceeded) {
                result = "2";
            } else {
                if (getEcpm() > 0) {
                    result = "1";
                }
            }
            map.put("fail_reason", result);
        }else{
            event = "ad_bidding_succ";
        }
        UmengNative.event(event, map);
    }

    /**
     * 广告埋点
     */
    public static void reportTrack(String agent, AdStatus toStatus, String errCode){
        // Duration stays 0 unless a load success or failure follows a tracked LOADING; a zero
        // duration adds no duration entry.
        long duration = 0;
        String eventId = "";
        String action = "";
        if(toStatus == AdStatus.LOADSUCC){ //加载成功
            eventId = "dnwx_loaded_ad";
            action = "reportSuccess";
            // No recorded start means no duration is reported.
            if(loadStartTime <= 0){
                duration = 0;
            }else{
                duration = Utils.getElapsedRealtime() - loadStartTime;

            }

        }else if(toStatus == AdStatus.LOADFAIL){ //加载失败
            eventId = "dnwx_load_fail";
            action = "reportFail";
            if(loadStartTime <= 0){
                duration = 0;
            }else{
                duration = Utils.getElapsedRealtime() - loadStartTime;
            }
        }else if(toStatus == AdStatus.SHOW){ //曝光成功
            // A SHOW is always preceded by a SELFSHOW event for the same agent and errCode, sent
            // through this same method.
            reportTrack(agent, AdStatus.SELFSHOW, errCode);
            eventId = "dnwx_ad";
            action = "show";
        }else if(toStatus == AdStatus.SELFSHOW){ //曝光请求
            eventId = "dnwx_self_ad";
            action = "selfShow";
        }else if(toStatus == AdStatus.CLICKED){ //点击成功
            eventId = "dnwx_clicked_ad";
            action = "clicked";
        }else if(toStatus == AdStatus.LOADING){ //开始加载广告
            // Starts the shared clock; any later load result, from any instance, is measured from
            // here.
            loadStartTime = Utils.getElapsedRealtime();
            eventId = "dnwx_load_ad";
            action = "report";
        }

        LogUtil.d("splashTrack", "eventId : "+ eventId+"，eventId2 : "+action);
        // An empty action means the status has no splash event, so nothing is sent.
        if(action.length()>0) {
            //配置
            SplashConfig config = SplashAdManager.getSharedInstance().getAdConfig(AdSdkCoordinator.getSharedInstance().getApplication());
            if (config != null) {
                //查找
                SplashConfig.SplashItem item = config.findItem(agent, errCode);
                // The event is sent only when the splash config has an item with a non-empty sid,
                // looked up with this agent and errCode.
                if (item != null && !TextUtils.isEmpty(item.getSid())) {
                    //通用埋点
                    HashMap<String, String> map = new HashMap<>();
                    map.put("ad_type", "splash");
                    map.put("ad_sid", item.getSid());
                    map.put("open_type", "splash");
                    map.put("ad_pos", "splash");
                    map.put("adsource_type", item.getAdSourceType());
                    map.put("ecpm", item.getEcpm() + "");

                    //时长埋点
                    if (duration < 0) {
                        duration = 1;
                    }
                    if (duration > 0) {
                        if (duration > 100 * 1000) {
                            duration = 100 * 1000;
                        }
                        String durationKey = "" + item.getAgent() + "_" + item.getCode() + "_duration";
                        map.put(durationKey, String.valueOf(duration));
                    }

                    //发送埋点
                    try {
                        // Any Throwable from tracking is swallowed so the calling ad callback is
                        // not interrupted.
                        TrackManager.getInstance().event(eventId, map);
                    } catch (Throwable throwable) {
                    }
                }
            }
        }
    }


    public String getPositionName() {
        String pos =  getParam("positionName");
        LogUtil.d("ad_skay", "getPositionName pos = "+pos);
        return pos;
    }

    public int getPhase() {
        return phase;
    }

    public int getSessionId() {
        return getIntParam("sessionId");
    }

    public String getSid() {
        return getParam("sid");
    }

    /**
     * Falls back to type when adsource_type is empty; the banner checks in this class use this
     * value.
     */
    public String getAdSourceType() {
        String adSource = getParam("adsource_type");
        if (TextUtils.isEmpty(adSource)) {
            adSource = getType();
        }
        return adSource;
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public String getStrategyName() {
        return getParam("strategyName");
    }

    public int getSubStyle() {
        int style = getIntParam("subStyle");
        // A missing subStyle (-1) is returned as 0; buildTrackParams uses getSubStyleRaw instead
        // and so sends -1.
        return style == -1 ? 0 : style;
    }

    public String getTradeId() {
        return getParam("trade_id");
    }

    public String getType() {
        return getParam("type");
    }

    /**
     * Returns an empty string for a missing key or a missing map, but returns null for a key that
     * is present with a null value.
     */
    public String getParam(String key) {
        if (params != null && params.containsKey(key)) {
            return params.get(key);
        } else {
            return "";
        }
    }

    public boolean isPlaqueOrVideo() {
        // && binds tighter than ||, so this means plaque, or video but not minivideo, or splash.
        // For example, "minivideo" is false and "plaque_video" is true.
        String tp = getType().toLowerCase();
        return tp.contains("plaque") || tp.contains("video") && !tp.contains("minivideo") || tp.contains("splash");
    }


    public boolean isReady() {
        return ready;
    }

    public void tryShow() {
        // For a "msg" ad whose agent passes AdKeyUtil.isValidSignature nothing happens here; every
        // other ad goes straight to onShown.
        if (AdKeyUtil.isValidSignature(getAgent())
                && TextUtils.equals(getType(), "msg")
        ) {
            return;
        }
        onShown();
    }

    public void onClicked() {
        // Pre-increment makes the report fire exactly once, on the third click, with clickNum "3".
        if (++clickCount == 3) {
            HashMap<String, String> map = new HashMap<>();
            map.put("sid", getSid());
            map.put("pos", getPositionName());
            map.put("clickNum", clickCount + "");
            map.put("type", getType());
            AdMonitor.getSharedInstance().reportClickOne(map);
        }
        ADManager.getInstance().onClicked(this);
        // Only the first click is counted by AdMonitor and advances the reporting state; ADManager
        // and NativeDispatchProxy hear every click.
        if (firstClick) {
            firstClick = false;
            AdMonitor.getSharedInstance().onAdClick(getType());
            updateStatus(AdStatus.CLICKED);
        }
        NativeDispatchProxy.getInstance().notifyEventCallBack(getId());
    }

    public void onDataLoaded() {
        // Banner sources treat loaded data as a load success; other sources reach LOADSUCC through
        // onLoaded.
        updateStatus(AdStatus.LOADDATA);
        if (getAdSourceType().equals("banner")) {
            markLoadSuccess();
        }


    }

    public void onAdStart() {
        // Banners repeat the LOADING event, which updateStatus allows while still LOADING; other
        // sources report SELFSHOW.
        if (!started) {
            started = true;
            updateStatus(getAdSourceType().equals("banner") ? AdStatus.LOADING : AdStatus.SELFSHOW);
        }

    }

    public void onShown() {
        // Guards the show reporting and the float-view hiding so they run once.
        if (!shown) {
            shown = true;
            // Banners step through LOADSUCC and SELFSHOW first, because once SHOW is set,
            // updateStatus would reject both earlier states.
            if (getAdSourceType().equals("banner")) {
                updateStatus(AdStatus.LOADSUCC);
                updateStatus(AdStatus.SELFSHOW);
            }
            AdMonitor.getSharedInstance().onAdShow(getType());
            updateStatus(AdStatus.SHOW);
            ADManager.getInstance().onShow(this);
            // Full-screen and msg open types hide overlapping msg ads or banners; doClose restores
            // them through restoreFloatViews.
            hideFloatViews();
        }
    }

    /**
     * Forwards an open failure to ADManager only while the ad is neither opened nor already
     * failed, after stamping the error with sid, agent, type and id. openFailed is then set
     * regardless, so later reports are dropped. err must be non-null.
     */
    public void handleOpenFail(AdCallback err) {
        checkNotDestroyed();
        if (!opened && !openFailed) {
            if (this.getAdSourceType().toLowerCase().equals("banner")) {
                updateStatus(AdStatus.LOADFAIL);
            }
            err.setAdInfo(getSid(), getAgent(), getType(), getId());
            LogUtil.d("ad-" + getAgent(), "openFail -- " + err.getMessage());
            ADManager.getInstance().openFail(this, err);
        }
        openFailed = true;
    }

    public void reportOpenFail(String sdkErrCode, String sdkErrMessage) {
        if (!opened && !openFailed) {
            reportOpenFail("", "", sdkErrCode, sdkErrMessage);
        }
    }

    public void reportOpenFail(String errId, String errMsg, String sdkErrCode, String sdkErrMessage) {
        if (!opened && !openFailed) {
            AdCallback err = new AdCallback(errId, errMsg, sdkErrCode, sdkErrMessage);
            handleOpenFail(err);
        }
    }

    public void onOpenSuccess() {
        // Runs once. Phase 1 sends the plaque-to-video switch event, and phases 2 to 4 send the
        // award-phase event with phase minus one; for example, phase 3 reports "2". Other phases
        // send nothing.
        if (!opened) {
            opened = true;
            String eventName = "";
            String ph = "";
            if (phase == 1) {
                eventName = "ad_plaque_swich_video";
            } else if (phase >= 2 && phase <= 4) {
                int value = phase - 1;
                ph = "" + value;
                eventName = "ad_video_award_phase";
            }
            if (!TextUtils.isEmpty(eventName)) {
                HashMap<String, String> map = new HashMap();
                map.put("appid", Utils.get_appid());
                map.put("buy_act", Utils.getBuyChannel2());
                map.put("buy_id", Utils.getBuyChannel());
                map.put("lsn", "" + Utils.get_lsn());
                map.put("pid", Utils.get_prjid());
                map.put("ecpm", "" + getEcpm());
                map.put("ad_type", getType());
                map.put("open_type", getOpenType());
                map.put("adsource_type", getType());
                map.put("ad_pos", getPositionName());
                map.put("ad_sid", getSid());
                map.put("ad_status", "" + this.currentStatus);
                if (!TextUtils.isEmpty(ph)) {
                    map.put("phase", ph);
                }
                String strategyType = getParam("strategyType");
                map.put("strategyType", strategyType);
                UmengNative.event(eventName, map);
            }
            // Moves a LOADED or SHOWING status to FINISHED before ADManager learns of the success.
            markOpened();
            ADManager.getInstance().openSuccess(this);
        }
    }

    public boolean parseParams(String item) {
        // The map is adopted only when it has an "id"; otherwise the old map and status stay and
        // false is returned.
        HashMap<String, String> map = JsonMapUtil.parseJsonToMap(item);
        if (map.containsKey("id")) {
            params = map;
            // getIntParam uses Integer.parseInt, which throws on a non-numeric status.
            currentStatus = statusCode = getIntParam("status");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the listeners and error strings; an errorMsg set to null still reads as empty to
     * TextUtils.isEmpty.
     */
    public void release() {
        if (loadListener != null) {
            loadListener = null;
        }
        if (closeListener != null) {
            closeListener = null;
        }
        if (statusListener != null) {
            statusListener = null;
        }
        errorMsg = null;
        errorDetail = null;
    }

    public void markLoadSuccess() {
        updateStatus(AdStatus.LOADSUCC);
    }

    public void updateStatus(AdStatus enumStatus) {
        // Advances only to a later enum value, and LOADING may repeat while the state is still
        // LOADING. For example, going from LOADSUCC (5) to SHOW (7) passes, while going from SHOW
        // back to SELFSHOW (6) is ignored. errorMsg is cleared so a success event carries no err,
        // but errorDetail is kept.
        if (adStatus.ordinal() < enumStatus.ordinal() || AdStatus.LOADING == adStatus &&  adStatus.ordinal() == enumStatus.ordinal()) {
            adStatus = enumStatus;
            errorMsg = "";
            LogUtil.d("ad-" + getAgent(), getType() + "广告上报" + " enumStatus：" + statusJson(adStatus));
            ADNative.nativeEventChanged(statusJson(adStatus));
        }
    }

    /**
     * Writes the lock flag into the map and tells the native layer; AdRender sets 1 when attaching
     * and 0 when clearing. Requires a non-null map.
     */
    public void setLockStatus(int lockStatus) {
        checkNotDestroyed();
        params.put("lockStatus", "" + lockStatus);
        ADNative.nativeLockStatusChange(getId(), lockStatus);
    }

    public void onOpenTimeout() {
        // Reports the timeout as error id "-7", but only if nothing else has already resolved the
        // open.
        if (!shown && !opened && !openFailed) {
            reportOpenFail("-7", "open ad timeout", "", "");
        }
    }

    public void onLoaded() {
        // Non-banner types report LOADSUCC here, while banners get it from onDataLoaded or
        // onShown. Only a WAITING ad becomes LOADED, so a load arriving after a failure or close
        // keeps its status.
        int status = getCurrentStatus();
        if (!getType().toLowerCase().equals("banner")) {
            markLoadSuccess();
        }
        if (status == STATUS_WAITING) {
            changeStatus(STATUS_LOADED);
        }
    }

    public void reportLoadFail(String sdkErrCode, String sdkErrMsg) {
        reportLoadFail("", "", sdkErrCode, sdkErrMsg);
    }

    /**
     * Non-banner types move the reporting state to LOADFAIL. Only a WAITING or LOADED ad becomes
     * LOAD_FAILED and is passed to ADManager, while the load listener and the removal from
     * AdSdkCoordinator happen on every call.
     */
    public void reportLoadFail(String errId, String errMsg, String sdkErrCode, String sdkErrMsg) {
        checkNotDestroyed();

        int status = getCurrentStatus();
        if (!getType().toLowerCase().equals("banner"))
            markLoadFailed(errId, sdkErrCode);
        if (status == STATUS_WAITING || status == STATUS_LOADED) {
            loadError = new AdCallback(errId, errMsg, sdkErrCode, sdkErrMsg);
            loadError.setAdInfo(getSid(), getAgent(), getType(), getId());
            changeStatus(STATUS_LOAD_FAILED);
            LogUtil.d("ad-" + getAgent(), "loadFail -- " + loadError.getMessage());
            ADManager.getInstance().onLoadFail(this, loadError);
        }
        if (loadListener != null) {
            loadListener.onLoadFail(sdkErrCode, sdkErrMsg);
        }
        AdSdkCoordinator.getSharedInstance().removeAd(this);
    }

    /**
     * After this, put calls still run but log a stack trace through checkNotDestroyed.
     */
    public void destroy() {
        destroyed = true;
        if (extras != null) {
            extras.clear();
            extras = null;
        }
        release();
    }

    /**
     * Runs on the Scheduler after timeout ms. Banner types are forced to LOAD_FAILED by assigning
     * currentStatus directly, without applyStatus, so the map, the native status and statusCode
     * are not updated, and the next changeStatus is posted instead of applied.
     */
    public void scheduleTimeout(int timeout) {
        Scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AdParam.this.getType().equals("banner")) {
                    currentStatus = STATUS_LOAD_FAILED;
                }
                onOpenTimeout();
            }
        }, timeout);
    }

    public void markOpened() {
        int status = getCurrentStatus();
        if (status == STATUS_LOADED || status == STATUS_SHOWING) {
            changeStatus(STATUS_FINISHED);
        }

    }

    public void onCreate() {

    }

    /**
     * Only a LOADED ad starts showing, and the open timeout is armed before the status changes.
     */
    public void markShowing() {
        int status = getCurrentStatus();
        if (status == STATUS_LOADED) {
            scheduleOpenTimeout();
            changeStatus(STATUS_SHOWING);
        }

    }

    public boolean isSameAd(AdParam param) {
        // Compares ids; two ads whose maps lack "id" both return -1 and compare equal.
        return param != null && getId() == param.getId();
    }

    public void putParam(String key, String value) {
        checkNotDestroyed();
        // Requires a map; an ad built with the no-argument constructor and never given params
        // throws NullPointerException here.
        params.put(key, value);
    }

    public String getAppId() {
        return getParam("appid");
    }

    public void setCloseListener(CloseListener closeListener) {
        LogUtil.d("ad-manager", "setmNativeDataColseListener  id : " + getId() + " " + this);
        this.closeListener = closeListener;
    }

    public String getCode() {
        return getParam("code");
    }

    /**
     * An "ecpm" in extras wins over the map, and a missing map value (-1) becomes 0.
     * Integer.parseInt throws on non-numeric text from either source.
     */
    public int getEcpm() {
        if (extras != null && extras.containsKey("ecpm")) {
            return Integer.parseInt(extras.get("ecpm"));
        }
        int e = getIntParam("ecpm");
        return e == -1 ? 0 : e;
    }

    /**
     * Adds the time since the previous mark to pauseTime; for example, marks at 1000 and 4000 ms
     * add 3000. With no mark, non-banner sources report LOADING instead. The mark is reset to now
     * in both cases.
     */
    public void trackPause() {
        if (lastElapsedTime != 0) {
            pauseTime += Utils.getElapsedRealtime() - lastElapsedTime;
        } else {
            if (!getAdSourceType().equals("banner")) {
                updateStatus(AdStatus.LOADING);
            }
        }
        lastElapsedTime = Utils.getElapsedRealtime();
    }

    /**
     * Builds the payload sent for an AdStatus event. Load success and failure carry a duration
     * measured from firstLoadTime when it is set, otherwise from lastElapsedTime. The duration is
     * clamped to 0..300000 ms and stored under both "<agent>_<code>_duration" and
     * "ad_load_duration".
     */
    public HashMap<String, String> buildTrackParams(AdStatus enumStatus) {
        HashMap<String, String> map = new HashMap();
        map.put("ad_sid", getSid());
        map.put("ad_pos", getPositionName());
        if (enumStatus == AdStatus.LOADFAIL || enumStatus == AdStatus.LOADSUCC) {
            long time = 0;
            if (firstLoadTime != 0) {
                time = Utils.getElapsedRealtime() - firstLoadTime;
            } else {
                time = Utils.getElapsedRealtime() - lastElapsedTime;
            }

            if (time < 0) {
                time = 0;
            } else {
                if (time > 5 * 60 * 1000) {
                    time = 5 * 60 * 1000;
                }
            }


            String duraKey = getAgent() + "_" + getCode() + "_duration";
            map.put(duraKey, "" + time);
            map.put("ad_load_duration", "" + time);
        }
        // ad_status is the enum ordinal, so reordering AdStatus changes the reported values.
        map.put("ad_status", "" + enumStatus.ordinal());
        map.put("ad_type", getType());
        map.put("open_type", getOpenType());
        map.put("adsource_type", getType());
        String strategyType = getParam("strategyType");
        map.put("strategyType", strategyType);
        String strategyName = getParam("strategyName");
        map.put("strategy_name", strategyName);
        map.put("ecpm", "" + getEcpm());
        String out = getParam("out");
        LogUtil.log("ad-event", "out :" + out);
        if (!TextUtils.isEmpty(out)) {
            map.put("out", out);
        }

        if(getType().equals("msg") || getType().equals("yuans") || getType().equals("banner") ){
            // subStyle is sent raw (-1 when missing) for msg, yuans and banner types from SELFSHOW
            // onward.
            if(enumStatus.ordinal()>= AdStatus.SELFSHOW.ordinal()) {
                map.put("subStyle", "" + getSubStyleRaw());
            }
        }

        NativeData data = AdSdkCoordinator.getSharedInstance().getNativeDataFor(this);
        if (data != null) {
            map.put("stitle", data.getTitle());
        }
        // err appears only in the event markLoadFailed sends, because updateStatus clears errorMsg
        // before building.
        if (!TextUtils.isEmpty(errorMsg)) {
            map.put("err", errorMsg);
        }
        if(!TextUtils.isEmpty(errorDetail)){
            map.put("err2", errorDetail);
        }
        // Applied last so extras override any same-named entry above.
        if (extras != null) {
            map.putAll(extras);
        }
        return map;
    }

    public void scheduleOpenTimeout() {
        String tp = getType().toLowerCase();
        // A full-screen type gets a 6000 ms open timeout unless it is already shown; here only the
        // exact type "minivideo" is excluded, while isPlaqueOrVideo excludes any type containing
        // it.
        if ((tp.contains("plaque") || tp.contains("splash") || tp.contains("video") && !tp.equals("minivideo"))) {
            if (!shown) {
                scheduleTimeout(6000);
            }

        }
    }

    public interface AdBidCallback {
        void onBidFail();

        void onBidSuccess();
    }

    public int getId() {
        // Returns -1 when the map has no id.
        return getIntParam("id");
    }

    public void updateFrom(AdParam newAd) {
        // Adopts the other ad's map object itself, only when it is non-empty, and reloads both
        // status fields from its "status".
        setParams(newAd.params);
    }

    public int getIntParam(String key) {
        // Returns -1 for a missing key, a missing map or an empty value; non-numeric text makes
        // Integer.parseInt throw NumberFormatException.
        String value = (params == null || !params.containsKey(key)) ? "" : params.get(key);
        if (value.length() > 0) {
            return Integer.parseInt(value);
        } else {
            return -1;
        }
    }

    public int getSubStyleRaw() {
        return getIntParam("subStyle");
    }
    public String getOpenType() {
        return getParam("openType");
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public interface StatusListener {
        void onStatusChanged(int status);
    }

    void restoreFloatViews() {
        // Undoes hideFloatViews when the coordinator is enabled. After a full-screen ad, the
        // banner comes back only if native code reports it visible, and the msg ad is shown again;
        // after a msg ad, only the banner comes back.
        if (AdSdkCoordinator.getSharedInstance().isEnabled()) {
            String openType = getOpenType();
            if (TextUtils.equals("video", openType) || TextUtils.equals("plaque", openType) || TextUtils.equals("splash", openType)) {
                if (ADNative.isBannerVisible()) {
                    AdSdkCoordinator.getSharedInstance().showBanner();
                }
                AdSdkCoordinator.getSharedInstance().showMsgAd();
            } else if (TextUtils.equals("msg", openType) && ADNative.isBannerVisible()) {
                AdSdkCoordinator.getSharedInstance().showBanner();
            }
        }
    }

    void hideFloatViews() {
        // Full-screen open types hide the msg ad and the banner, msg hides only the banner, and
        // any other type hides nothing.
        if (AdSdkCoordinator.getSharedInstance().isEnabled()) {
            String openType = getOpenType();
            if (TextUtils.equals("video", openType) || TextUtils.equals("plaque", openType) || TextUtils.equals("splash", openType)) {
                AdSdkCoordinator.getSharedInstance().hideMsgAd();
            } else if (!TextUtils.equals("msg", openType)) {
                return;
            }
            AdSdkCoordinator.getSharedInstance().hideBanner();
        }
    }

    void copyParamsFrom(AdParam other) {
        // Shares the other ad's map object rather than copying it, then writes this ad's status
        // into it, so the other ad sees that status too.
        params = other.params;
        putParam("status", "" + this.currentStatus);
    }

    public void changeStatus(final int status) {
        // Equal values mean no applyStatus is part-way through, so the change runs now. Otherwise,
        // for example when a statusListener calls back in or after the banner timeout set
        // currentStatus alone, the change is posted to TaskExecutor.
        if (statusCode == currentStatus) {
            applyStatus(status);
        } else {
            TaskExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    applyStatus(status);
                }
            });
        }
    }

    void applyStatus(int code) {
        // Order of effects: local field, then map, native layer, ADManager and listener.
        currentStatus = code;
        putParam("status", "" + code);
        ADNative.nativeSetSourceItemStatus(getId(), code);
        ADManager.getInstance().changeStatus(this);
        if (statusListener != null) {
            statusListener.onStatusChanged(code);
        }
        // Updated last, which marks the change as fully applied for changeStatus.
        statusCode = code;
    }

    /**
     * Bid success counts only while waiting. bidSucceeded then makes a later bid failure report
     * reason "2".
     */
    public void onBidSuccess() {
        if (currentStatus == STATUS_WAITING) {
            if (callback != null) {
                callback.onBidSuccess();
            }
            bidSucceeded = true;
            reportBidding(true);
        }
    }

    public void onBidFail() {
        // Unlike success, a failure is reported whatever the current status.
        if (callback != null) {
            callback.onBidFail();
        }
        reportBidding(false);
    }

    public interface LoadListener {
        void onLoadFail(String detailCode, String detailMsg);

        void onNativeLoaded(NativeData data);
    }


    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public interface CloseListener {
        void onClose();
    }

    public enum AdStatus {
        /**
         * Order matters: updateStatus and markLoadFailed compare ordinals, and the ordinal is sent
         * as ad_status.
         */
        LOADING, LOADTIMEOUT, LOADDATAFAIL, LOADDATA, LOADFAIL, LOADSUCC, SELFSHOW, SHOW, CLICKED, CLOSE
    }

    /**
     * The listener hears first, then ADManager, and then onLoaded moves the status.
     */
    public void onNativeLoaded(NativeData data) {
        if (loadListener != null) {
            loadListener.onNativeLoaded(data);
        }
        ADManager.getInstance().onNativeLoaded(this);
        onLoaded();
    }

    void setParams(HashMap<String, String> params) {
        // Null or empty maps are ignored, keeping the current params and status.
        if (params != null) {
            if (params.size() > 0) {
                this.params = params;
                currentStatus = statusCode = getIntParam("status");
            }
        }
    }

    public void setOpenType(String openType) {
        // Requires a non-null map.
        this.params.put("openType", openType);
    }

    //保存广告位的name
    public void setPositionName(String positionName) { this.params.put("positionName", positionName); }

    public int getPauseTime() {
        LogUtil.d("onAdCacheStatusChanged"," pauseTime = "+pauseTime);
        return pauseTime;
    }

    public String getAgent() {
        return getParam("agent");
    }

    public void doClose() {
        // The close listener fires at most once because it is cleared after use. Float views are
        // restored, the status moves to CLOSED if not already there, and then the ad is removed
        // from the coordinator.
        LogUtil.d("ad-manager", "setStatusClosed  id : " + getId() + " " + this);
        if (closeListener != null) {
            closeListener.onClose();
            closeListener = null;
        }
        restoreFloatViews();
        if (getCurrentStatus() != STATUS_CLOSED) {
            changeStatus(STATUS_CLOSED);
        }
        ADManager.getInstance().onRemoveFloatView(getType());
        AdSdkCoordinator.getSharedInstance().removeAd(this);
    }

    public void close() {
        doClose();
    }
}
