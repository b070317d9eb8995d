/*
 * Logs a one-line summary of an ad event's parameter map and keeps the latest map in a static
 * field; the other two methods do nothing.
 */
package brilavan.sdk.config;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.common.param.Utils;

import java.util.HashMap;

public class AdLogReporter {
    private static HashMap adParams = null;

    /**
     * Keeps only the latest map and logs its summary. Missing keys go through getValueSafely.
     */
    public static void logAdInfo(HashMap map) {
        adParams = map;
        // The "plamform" label shows the map's "agent" value, and showtime is the current clock at
        // the moment of logging, not a value from the map.
        String s = "type = " + Utils.getValueSafely(map, "type") +
                ",sid = " + Utils.getValueSafely(map, "sid") +
                ",code = " + Utils.getValueSafely(map, "code") +
                ",plamform = " + Utils.getValueSafely(map, "agent") +
                ",StrategyName = " + Utils.getValueSafely(map, "strategyName") +
                ",positionName = " + Utils.getValueSafely(map, "positionName") +
                ",showtime = " + Utils.getSimpleTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        LogUtil.d("AdLogReporter", s);
    }

    public static void setDebug(boolean debug) {
    }

    public static void clearState() {
    }
}
