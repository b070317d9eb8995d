package com.brilavan.ad.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad's load or open error: the framework's code and message, the ad SDK's code and message, and
 * the ad it belongs to.
 */
public class AdCallback {
    private final String errId;
    private final String errMsg;
    private final String sdkErrCode;
    private final String sdkErrMsg;
    /**
     * Empty strings and id -1 until setAdInfo, so an error with no ad still carries these keys.
     */
    private String sid = "";
    private String agent = "";
    private String type = "";
    private int id = -1;

    public AdCallback(String errId, String errMsg, String sdkErrCode, String sdkErrMsg) {
        this.errId = errId;
        this.errMsg = errMsg;
        this.sdkErrCode = sdkErrCode;
        this.sdkErrMsg = sdkErrMsg;
    }

    public void setAdInfo(String sid, String agent, String type, int id) {
        this.sid = sid;
        this.agent = agent;
        this.type = type;
        this.id = id;
    }

    /**
     * The whole record as JSON, e.g. {"id":3,"agent":"vivo","type":"video","sid":"s1","code":"-17",...}.
     */
    public String getMessage() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put drops a key whose value is null, so a null message or code leaves
            // that key out.
            json.put("id", id);
            json.put("agent", agent);
            json.put("type", type);
            json.put("sid", sid);
            // JSON names differ from the fields: errId goes out as "code", errMsg as "msg", and
            // the SDK pair as "sdkCode" and "sdkMsg".
            json.put("code", errId);
            json.put("msg", errMsg);
            json.put("sdkCode", sdkErrCode);
            json.put("sdkMsg", sdkErrMsg);
        } catch (JSONException e) {
            // keys are plain strings; nothing to do
        }
        return json.toString();
    }
}
