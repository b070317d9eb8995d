package com.brilavan.track;

import org.json.JSONObject;

/**
 * One rule of a track config: which event to report, in which bucket (eventType), and the
 * thresholds TrackStrategy checks it against. Fields are read under the names of the getters;
 * a missing field reads as 0 or "".
 */
public class TrackEvent {
    /**
     * Strings start as "", so the getters return "" even before parse runs.
     */
    private String event = "";
    private String levelId = "";
    private String customerEvent = "";
    private int eventType;
    private int times;
    private int reportType;
    private int reportRatio;
    private int adType;
    private int levelType;
    private int durationType;
    private int ecpmType;
    private int dualTrigger;
    private float ecpmValue;

    /**
     * Every field is overwritten, so a second parse keeps nothing from the first. The opt* reads
     * never throw on a missing key; they return the given default.
     */
    public void parse(JSONObject obj) {
        event = obj.optString("event", "");
        levelId = obj.optString("levelId", "");
        customerEvent = obj.optString("customerEvent", "");
        eventType = obj.optInt("eventType", 0);
        times = obj.optInt("times", 0);
        reportType = obj.optInt("reportType", 0);
        reportRatio = obj.optInt("reportRatio", 0);
        adType = obj.optInt("adType", 0);
        levelType = obj.optInt("levelType", 0);
        durationType = obj.optInt("durationType", 0);
        ecpmType = obj.optInt("ecpmType", 0);
        dualTrigger = obj.optInt("dualTrigger", 0);
        // Read as a double and narrowed to float, so very large or very precise values lose
        // digits.
        ecpmValue = (float) obj.optDouble("ecpmValue", 0);
    }

    public String getEvent() { return event; }

    public String getLevelId() { return levelId; }

    public String getCustomerEvent() { return customerEvent; }

    public int getEventType() { return eventType; }

    public int getTimes() { return times; }

    public int getReportType() { return reportType; }

    public int getReportRatio() { return reportRatio; }

    public int getAdType() { return adType; }

    public int getLevelType() { return levelType; }

    public int getDurationType() { return durationType; }

    public int getEcpmType() { return ecpmType; }

    public int getDualTrigger() { return dualTrigger; }

    public float getEcpmValue() { return ecpmValue; }
}
