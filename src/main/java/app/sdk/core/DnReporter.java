/*
 * Sends analytics events through UmengNative, records launch-stage timing, and fetches agreement
 * configuration over HTTP on a background executor. Launch stages only move forward: a stage not
 * above the last one is ignored. The first accepted stage fixes startTime, and later stages
 * measure their elapsed time from it.
 */
package app.sdk.core;

import android.os.Build;
import android.util.ArrayMap;

import com.brilavan.core.common.http.HttpClient;
import com.brilavan.core.common.http.HttpResponse;
import com.brilavan.core.common.thread.TaskExecutor;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.jni.UmengNative;

import java.util.HashMap;
import java.util.Map;

public final class DnReporter {
    /**
     * POSTs an empty body on the TaskExecutor. The callback gets the body on HTTP 200 and an empty
     * string for any other code, and it runs on the executor's thread.
     */
    public static void requestAgreementConfig(final String url, final ResponseCallback callback) {
        LogUtil.info("DNReport", "getNetAgreementConfig , url : " + url);
        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = new HttpClient().post(url, "");
                if (response.getCode() == 200) {
                    LogUtil.info("DNReport", "report success,body:" + response.getBody());
                    if (callback != null) {
                        callback.onResponse(response.getBody());
                    }
                    return;
                }
                if (callback != null) {
                    callback.onResponse("");
                }
                LogUtil.info("DNReport", "report error ");
            }
        });
    }

    /**
     * Static, so stage order and start time hold for the whole process; -1 lets any stage from 0
     * up through the first time.
     */
    private static int lastLaunchStage = -1;
    private static long startTime = 0;
    public interface ResponseCallback {
        void onResponse(String res);
    }

    public static long getStartTime() {
        return startTime;
    }
    public static void reportEvent(String eventId) {
        // The event id serves as both the only key and its value, so reportEvent("x") sends event
        // x with {x=x}.
        DnReporter.reportEventWithValue(eventId, eventId);
    }

    public static void reportEventWithValue(String eventKeyValue, String eventValue) {
        Map<String, String> eventMap = new ArrayMap(1);
        eventMap.put(eventKeyValue, eventValue);
        DnReporter.reportEventMap(eventKeyValue, eventMap);
    }

    public static void reportEventMap(String eventId, Map<String, String> eventMap) {
        DnReporter.reportEventInternal(eventId, eventMap, false);
    }

    public static void reportEventInternal(String eventId, Map<String, String> eventMap, boolean newFlag) {
        // Copied into a HashMap, which UmengNative.event takes; a null map sends an empty one.
        HashMap<String, String> stringMap = new HashMap<>();
        if(eventMap != null){
            for (String key : eventMap.keySet()) {
                stringMap.put(key, eventMap.get(key));
            }
        }

        LogUtil.info("DNReport", "reportEvent , eventId : " + eventId);
        UmengNative.event(eventId, stringMap);
    }

    public static void reportLaunchStage(int launchStage) {
        if (launchStage <= lastLaunchStage) {
            return;
        }

        lastLaunchStage = launchStage;
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }

        String eventId = "";
        switch (lastLaunchStage) {
            case 1:
                eventId = "sdk_application_create";
                break;
            case 2:
                eventId = "sdk_start_activity_create";
                break;
            case 3:
                eventId = "sdk_launch_activity";
                break;
        }
        // A stage other than 1, 2 or 3 still advances lastLaunchStage and sets startTime, but
        // sends nothing.
        if (eventId.length() > 0)  {
            Map<String, String> eventMap = new ArrayMap<>(1);
            eventMap.put("cpu", Build.CPU_ABI);
            long dispatchDuration = System.currentTimeMillis() - startTime;
            // Elapsed milliseconds are capped at 600000, a negative value becomes -1, and anything
            // else is rounded down to a multiple of 100, so 1234 ms is sent as 1200.
            if (dispatchDuration > 600000) dispatchDuration = 600000;
            else if (dispatchDuration < 0) dispatchDuration = -1;
            else dispatchDuration = dispatchDuration / 100 * 100;
            eventMap.put("times", dispatchDuration + "");
            // Stage 2 also sends app_start_show with the same cpu and times values.
            if (eventId.equals("sdk_start_activity_create")) {
                reportEventMap("app_start_show", eventMap);
            }
            reportEventMap(eventId, eventMap);
        }
    }
}
