package app.sdk.config;

import java.util.HashMap;

import app.ads.util.JsonMapUtil;

/**
 * The native core's ad config (element ConfigAD2 of VigamePrefs.xml, or CoreNative.nativeGetADCfg),
 * a JSON object kept as a string map.
 */
public class AdConfig {
    /**
     * The parsed map is kept as is, not copied.
     */
    private final HashMap<String, String> params;

    private AdConfig(HashMap<String, String> params) {
        this.params = params;
    }

    /**
     * Returns null when the text holds no JSON object entries.
     */
    public static AdConfig parse(String text) {
        HashMap<String, String> map = JsonMapUtil.parseJsonToMap(text);
        // Null rather than an empty instance, so callers must check before use.
        return map.isEmpty() ? null : new AdConfig(map);
    }
}
