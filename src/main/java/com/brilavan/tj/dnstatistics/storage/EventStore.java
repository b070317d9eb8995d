/*
 * Stores tracked events as JSON rows in a local SQLite table and uploads them in batches.
 * insertEvent adds rows. uploadEvents checks its preconditions, sets dataStatus to 1, then on a
 * pool thread reads the oldest rows up to the report limit, rebuilds each event's time, deletes
 * those rows and posts the compressed batch to the report URL. If that post fails, it retries
 * against the report IP, and if that fails too the events go back into the table through
 * reinsertFailedEvents. Until initDatabase has created dbHelper, inserts, deletes and uploads
 * return without touching storage, and getEventCount returns -1.
 */
package com.brilavan.tj.dnstatistics.storage;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.tj.dnstatistics.session.InitTimeHolder;
import com.brilavan.tj.dnstatistics.network.HttpSender;
import com.brilavan.tj.dnstatistics.network.NtpClock;
import com.brilavan.tj.dnstatistics.network.PreferenceStore;
import com.brilavan.tj.dnstatistics.network.ThreadPool;
import com.brilavan.tj.dnstatistics.SdkInfo;
import com.brilavan.tj.dnstatistics.tracking.CommonFieldsBuilder;
import com.brilavan.tj.dnstatistics.tracking.EventTracker;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventStore {
    private static EventStore instance;
    /**
     * Busy flag: 1 while an upload batch is in flight. Each path of the worker resets it to 0, and
     * uploadEvents returns early while it is 1.
     */
    public volatile int dataStatus = 0;
    private DatabaseHelper dbHelper;

    private EventStore() {
    }

    public static EventStore getInstance() {
        if (instance == null) {
            instance = new EventStore();
        }
        return instance;
    }

    // Rebuilds event_time from the recorded elapsed realtime when the clock was not synced at record time
    public JSONObject restoreEventJson(String eventValues) {
        JSONObject eventObj = null;
        try {
            eventObj = new JSONObject(eventValues);
            // A data_status of 0 means the clock was not synced when the event was recorded.
            // Example: recorded elapsed 10,000 ms, current elapsed 70,000 ms, synced time T gives
            // event_time T − 60,000.
            if (eventObj.optInt("data_status") == 0) {
                long elapsedTime = eventObj.optLong("elapsed_real_time");
                long currentElapsedTime = SystemClock.elapsedRealtime();
                // A recorded value not below the current elapsed time cannot be measured against
                // it, so the stored event_time is kept.
                if (elapsedTime > 0 && elapsedTime < currentElapsedTime) {
                    eventObj.put("event_time",
                            NtpClock.getInstance().getCurrentDate().getTime() - (currentElapsedTime - elapsedTime));
                }
            }
            // Both helper fields are removed so they are not sent, even when the time was not
            // rebuilt.
            eventObj.remove("data_status");
            eventObj.remove("elapsed_real_time");
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.error("tj-dnstatistics", "check data is error: " + e.getMessage());
        }
        // Null when the stored string is not valid JSON.
        return eventObj;
    }


    /**
     * Expects a comma-separated id list, as built by the upload worker; it is spliced directly
     * into the IN clause.
     */
    public void deleteEvents(String eventIds) {
        if (this.dbHelper == null) {
            LogUtil.debug("tj-dnstatistics", "delete event data to DB error or databaseHelper is null.");
            return;
        }
        try {
            this.dbHelper.getWritableDatabase().execSQL("DELETE FROM dn_statistics WHERE id IN(" + eventIds + ")");
            LogUtil.debug("tj-dnstatistics", " delete the data ID in this transmission: " + eventIds + " to DB.");
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.error("tj-dnstatistics", e.getMessage());
        }
    }

    /**
     * Returns -1 on any failure, including a null dbHelper, so callers comparing against a
     * threshold do not trigger on errors.
     */
    public synchronized int getEventCount() {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getWritableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM dn_statistics", null);
            // COUNT(*) always yields exactly one row, so reading column 0 of the first row is
            // enough.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (Throwable e) {
            LogUtil.error("tj-dnstatistics", "getEventCount error:" + e.getMessage());
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only the first call creates the helper; later contexts are ignored.
     */
    public void initDatabase(Context context) {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context, "dn_statistics.db", null, 1);
        }
    }


    /**
     * Second upload attempt after the URL post failed. Both outcomes clear dataStatus, and on
     * failure the batch, already deleted from the table, is stored again.
     */
    public void handleIpSendResult(byte[] encodeNewData, JSONArray eventsArray) {
        // Only the exact string "200" counts as success; a null or any other response counts as
        // failure.
        boolean ipSent = "200".equals(
                HttpSender.getInstance()
                        .httpPost(PreferenceStore.getInstance().getReportIp(), encodeNewData));
        if (ipSent) {
            dataStatus = 0;
            LogUtil.debug("tj-dnstatistics", " ip domain sent success,data_states set 0");
        } else {
            LogUtil.debug("tj-dnstatistics", " ip domain sent fail,data_states set 0");
            dataStatus = 0;
            reinsertFailedEvents(eventsArray);
        }
    }


    public synchronized void uploadEvents() {
        if (dataStatus == 1) {
            LogUtil.debug("tj-dnstatistics", " data_states = 1,->return");
            return;
        }
        if (!PreferenceStore.getInstance().isNetworkAvailable(EventTracker.getInstance().context)) {
            LogUtil.debug("tj-dnstatistics", " network is error,->return ");
            return;
        }

        // An unsynced clock starts a sync and skips this round, so event times can be rebuilt
        // against synced time on a later call.
        if (!NtpClock.getInstance().synced) {
            NtpClock.getInstance().syncTime();
            LogUtil.debug("tj-dnstatistics", " ntp time is false,->return ");
            return;
        }

        long now = System.currentTimeMillis();
        long initTime = InitTimeHolder.getInstance().initTime;
        LogUtil.debug("tj-dnstatistics", " currentTime:" + now + " initTime: " + initTime);
        // With no init time recorded, upload waits until both IDs are present.
        if (initTime == 0 && (TextUtils.isEmpty(SdkInfo.getInstance().getAndroidId()) || TextUtils.isEmpty(SdkInfo.getInstance().getUmid()))) {
            LogUtil.debug("tj-dnstatistics", " initTime: " + initTime + " ,umid or android_id is null,->return");
            return;
        }
        // Within 60 s of initTime both IDs are required; after that, upload proceeds without them.
        // Example: initTime 1,000,000 and now 1,050,000 returns if umid is empty; at 1,070,000 it
        // goes on.
        if ((now - initTime) <= 60000 && (TextUtils.isEmpty(SdkInfo.getInstance().getAndroidId()) || TextUtils.isEmpty(SdkInfo.getInstance().getUmid()))) {
            LogUtil.debug("tj-dnstatistics", " within 60 seconds ,umid or android_id is null,->return");
            return;
        }

        if (this.dbHelper == null) {
            LogUtil.debug("tj-dnstatistics", " databaseHelper is null,->return ");
            return;
        }
        // Set before the handoff, so calls arriving while the worker runs outside this lock return
        // at the first check.
        dataStatus = 1;
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                StringBuffer eventIdBuilder = new StringBuffer();
                JSONObject mergedData;
                Cursor cursor = null;
                JSONArray eventsArray = null;
                try {
                    // Oldest rows first, up to the count limit from preferences.
                    cursor = EventStore.this.dbHelper.getWritableDatabase().rawQuery(
                            "SELECT id,event_key,event_values FROM dn_statistics ORDER BY id ASC LIMIT "
                                    + PreferenceStore.getInstance().getReportCountLimit(), null);
                    int eventCount = cursor.getCount();
                    if (eventCount == 0) {
                        cursor.close();
                        dataStatus = 0;
                        LogUtil.debug("tj-dnstatistics", " current not data,data_states set 0.");
                        return;
                    }
                    // getJSONArray throws if the built fields lack an "events" array; the catch
                    // then resets the flag.
                    mergedData = CommonFieldsBuilder.getInstance().buildFields();
                    mergedData.put("umid", SdkInfo.getInstance().getUmid());
                    mergedData.put("android_id", SdkInfo.getInstance().getAndroidId());
                    mergedData.put("timestamp", NtpClock.getInstance().getCurrentDate().getTime());
                    // eventsize is the number of rows read, which counts rows whose JSON could not
                    // be parsed.
                    mergedData.put("eventsize", eventCount);
                    eventsArray = mergedData.getJSONArray("events");

                    while (cursor.moveToNext()) {
                        int eventId = cursor.getInt(cursor.getColumnIndex("id"));
                        String eventValues = cursor.getString(cursor.getColumnIndex("event_values"));

                        JSONObject eventObj = restoreEventJson(eventValues);
                        eventsArray.put(eventObj);
                        // Builds "4,5,7," for ids 4, 5 and 7; the trailing comma is removed below
                        // to give "4,5,7".
                        eventIdBuilder.append(eventId + ",");
                    }
                    cursor.close();

                    if (eventIdBuilder.length() > 0) {
                        eventIdBuilder.deleteCharAt(eventIdBuilder.length() - 1);
                    }

                    // Rows are deleted before the post, so a failed batch returns only through
                    // reinsertFailedEvents, as new rows after all existing ones.
                    EventStore.this.deleteEvents(eventIdBuilder.toString());
                    String eventData = mergedData.toString();
                    LogUtil.debug("tj-dnstatistics", "send data: " + eventData + " to server.");

                    // The same compressed bytes are reused for the IP attempt.
                    byte[] encodeNewData = PreferenceStore.getInstance().compress(eventData);
                    boolean httpSent = "200".equals(HttpSender.getInstance()
                            .httpPost(PreferenceStore.getInstance().getReportUrl(), encodeNewData));

                    if (httpSent) {
                        dataStatus = 0;
                        LogUtil.debug("tj-dnstatistics", " https domain send succes,data_states set 0");
                    } else {
                        LogUtil.debug("tj-dnstatistics", " https domain send failed,start ip domain send.");
                        handleIpSendResult(encodeNewData, eventsArray);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    dataStatus = 0;
                    if (cursor != null) {
                        cursor.close();
                    }
                    LogUtil.error("tj-dnstatistics", e.getMessage());
                }
            }
        });
    }


    /**
     * Parameters are bound, not spliced; a failed insert is logged and the event is dropped.
     */
    public void insertEvent(String eventKey, String eventValues) {
        LogUtil.verbose("tj-dnstatistics", "save: " + eventKey);
        if (dbHelper == null) {
            LogUtil.debug("tj-dnstatistics", "save event data to DB error or databaseHelper is null");
            return;
        }
        try {
            String sql = "INSERT INTO dn_statistics(event_key,event_values) VALUES(?,?)";
            this.dbHelper.getWritableDatabase().execSQL(sql, new String[]{eventKey, eventValues});
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.error("tj-dnstatistics", e.getMessage());
        }
    }

    public void reinsertFailedEvents(JSONArray eventsArray) {
        LogUtil.debug("tj-dnstatistics", " insert the previously failed data into the database again.");
        try {
            JSONObject tempObject;
            for (int i = 0; i < eventsArray.length(); i++) {
                // A row whose JSON could not be restored is null in the batch and is skipped.
                tempObject = eventsArray.optJSONObject(i);
                if (tempObject == null) {
                    continue;
                }
                // The stored JSON no longer has data_status or elapsed_real_time. On the next
                // upload, optInt returns 0 and optLong returns 0, so event_time is left as already
                // rebuilt.
                insertEvent("send_fail", tempObject.toString());
            }

        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.debug("tj-dnstatistics", " sendFailedInsertHistoricalData is Exception: " + e.getMessage());
        }
    }
}
