package app.sdk.config;

import java.util.HashMap;

import app.ads.util.JsonMapUtil;

/**
 * The native core's MM channel config (element MMChnl of VigamePrefs.xml, or
 * CoreNative.nativeGetMMChl), a JSON object kept as a string map.
 */
public class MmChannelConfig {
    private final HashMap<String, String> values;

    private MmChannelConfig(HashMap<String, String> values) {
        this.values = values;
    }

    /**
     * Returns null when the text holds no JSON object entries.
     */
    public static MmChannelConfig parse(String text) {
        HashMap<String, String> map = JsonMapUtil.parseJsonToMap(text);
        // Null rather than an empty instance, so callers must check before use.
        return map.isEmpty() ? null : new MmChannelConfig(map);
    }

    public String getValue(String key, String defValue) {
        String value = values.get(key);
        // defValue only when the key is absent or maps to null; an empty string comes back as is.
        return value == null ? defValue : value;
    }
}
