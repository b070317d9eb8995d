package app.sdk.config;

import java.util.HashMap;

import app.ads.util.JsonMapUtil;

/**
 * The native core's XYX config (element XYXCfg of VigamePrefs.xml, or CoreNative.nativeGetXYXCfg).
 */
public class XyxConfig {
    /**
     * Starts empty, so a never-parsed config holds no values rather than null.
     */
    private HashMap<String, String> values = new HashMap<String, String>();

    /**
     * Text with no JSON object entries keeps the values parsed before.
     */
    public void parse(String text) {
        HashMap<String, String> map = JsonMapUtil.parseJsonToMap(text);
        if (!map.isEmpty()) {
            // The new map replaces the old one whole; keys missing from the new text are dropped,
            // not merged.
            values = map;
        }
    }
}
