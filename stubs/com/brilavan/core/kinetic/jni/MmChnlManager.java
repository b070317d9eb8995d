// Stand-in for the native core's channel-config bridge: the native library is not part of this SDK.
package com.brilavan.core.kinetic.jni;

import app.sdk.config.MmChannelConfig;
import app.sdk.core.CoreManager;

/**
 * Channel values come from the MM channel config that CoreManager holds (the native core reads the
 * same MMChnl config); with none loaded every value is "". nativeGetValue has no native config
 * behind it and answers "": "PayLimit" thus leaves the minor spending limit on, and "provFee"
 * names no fee file to fetch.
 */
public class MmChnlManager {
    public static String getValueForKey(String key) {
        MmChannelConfig config = CoreManager.getInstance2().getMmChannelConfig();
        return config == null ? "" : config.getValue(key, "");
    }

    public static String nativeGetValue(String key) { return ""; }

    public static String getCLogin() { return getValueForKey("clogin"); }
}
