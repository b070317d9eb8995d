package com.brilavan.tj.dnstatistics;

import com.brilavan.tj.dnstatistics.tracking.EventTracker;

import java.util.HashMap;

/**
 * Static entry for other modules to record an event.
 */
public class DNAnalyticsAgent {

    /**
     * Params are passed through as given, null included.
     */
    public static void trackEvents(String event, HashMap<String, Object> params) {
        EventTracker.getInstance().trackEvent(event, params);
    }
}
