package com.brilavan.ad.common;

import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.utils.LogUtil;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts loads, shows and clicks per ad type for this process.
 */
public class AdMonitor extends SingletonBase {
    /**
     * Counts live only in memory and reset with the process; they are read only for the log line.
     */
    private final ConcurrentHashMap<String, AtomicInteger> counts = new ConcurrentHashMap<>();

    public static AdMonitor getSharedInstance() {
        return (AdMonitor) getInstance(AdMonitor.class);
    }

    private void count(String event, String type) {
        // A key such as "show_banner"; a null type gives "show_null".
        String key = event + "_" + type;
        AtomicInteger n = counts.get(key);
        if (n == null) {
            // If two threads race on a new key, putIfAbsent keeps one counter and both then get
            // it, so no count is lost.
            counts.putIfAbsent(key, new AtomicInteger());
            n = counts.get(key);
        }
        LogUtil.d("ad-monitor", key + " = " + n.incrementAndGet());
    }

    public void onAdLoad(String type) {
        count("load", type);
    }

    public void onAdShow(String type) {
        count("show", type);
    }

    public void onAdClick(String type) {
        count("click", type);
    }

    /**
     * An ad clicked again and again (sid, pos, clickNum, type).
     */
    public void reportClickOne(HashMap<String, String> clickInfo) {
        // Only logs the report.
        LogUtil.warn("ad-monitor", "repeated clicks " + clickInfo);
    }
}
