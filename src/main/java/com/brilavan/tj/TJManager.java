package com.brilavan.tj;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.brilavan.tj.dnstatistics.network.PreferenceStore;
import com.brilavan.tj.dnstatistics.tracking.EventTracker;

import java.util.HashMap;

/**
 * The statistics module as SdkEntry and the pay side see it: lifecycle hooks and events, passed
 * on to EventTracker.
 */
public class TJManager {
    /**
     * Created on the first getInstance, with no locking.
     */
    private static TJManager instance;

    public static TJManager getInstance() {
        if (instance == null) {
            instance = new TJManager();
        }
        return instance;
    }

    private TJManager() {
    }

    public void applicationAttachBaseContext(Application app, Context base) {
    }

    public void applicationOnCreate(Application app) {
    }

    public void init(Context context) {
        EventTracker.getInstance().init(context);
    }

    public void activityOnCreate(Activity activity) {
        // An activity's creation is passed to EventTracker as onStart.
        EventTracker.getInstance().onStart();
    }

    public void activityOnResume(Activity activity) {
        EventTracker.getInstance().onResume();
    }

    /**
     * The game going to the background: the timer stops, stay_time and the stored batch are sent.
     */
    public void activityOnPause(Activity activity) {
        // Every activity pause runs onPause and then onBackground, in that order.
        EventTracker.getInstance().onPause();
        EventTracker.getInstance().onBackground();
    }

    public void event(Context context, String event) {
        // An empty map, never null, reaches PreferenceStore.
        event(context, event, new HashMap<String, String>());
    }

    public void event(Context context, String event, HashMap<String, String> params) {
        // Events go to PreferenceStore.trackAdEvent, not EventTracker. A null params becomes an
        // empty map.
        PreferenceStore.getInstance().trackAdEvent(event, params == null ? new HashMap<String, String>() : params);
    }
}
