package com.brilavan.tj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.sdk.core.DnReporter;

import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.tj.dnstatistics.DNAnalyticsAgent;
import com.brilavan.tj.dnstatistics.network.NtpClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The rules the statistics jobs rest on: upload triggers and fallbacks, timer restarts, config
 * defaults, clock sync and time rebuilding, session counting.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsRulesTest {
    private final StatsTestSupport s = new StatsTestSupport();
    private final TJManager tj = TJManager.getInstance();

    @Before
    public void setUp() throws Exception {
        s.start();
    }

    @After
    public void tearDown() throws Exception {
        s.stop();
    }

    /**
     * A failed report goes to the backup URL once, and only an event whose backup also fails is
     * kept, as a "send_fail" row.
     */
    @Test
    public void failedReportGoesToBackupThenStaysAsSendFail() throws Exception {
        s.answers.put("/report", "{\"errCode\":\"500\"}");
        s.initSynced();
        tj.event(s.app, "e1");
        tj.activityOnPause(null);
        String sent = s.next("/report");
        // The backup gets exactly the body that failed at the report URL.
        assertEquals(sent, s.next("/backup"));
        StatsTestSupport.settle();
        assertTrue(s.rows().isEmpty());

        // Both URLs now fail, so the second event has nowhere left to go.
        s.answers.put("/backup", "{\"errCode\":\"500\"}");
        tj.event(s.app, "e2");
        tj.activityOnPause(null);
        assertNotNull(s.next("/backup"));
        StatsTestSupport.await(() -> s.rows().size() == 1);
        assertEquals("send_fail", s.rows().get(0)[0]);
        assertEquals("e2", s.row("send_fail").getString("event_name"));
    }

    @Test
    public void thirtyStoredEventsUploadAtOnce() throws Exception {
        s.initSynced();
        // Thirty is the default count (mmkv_bd_mount) that starts an upload without waiting for a
        // pause or the timer.
        for (int i = 0; i < 30; i++) tj.event(s.app, "e" + i);
        assertEquals(30, new JSONObject(s.next("/report")).getInt("eventsize"));
    }

    @Test
    public void timerRunsAgainAfterAPause() throws Exception {
        // A gap of 1 instead of the default 60, so the restarted timer sends within next's 10 s
        // wait.
        PrefsUtil.putInt("mmkv_bd_gap", 1);
        s.initSynced();
        tj.activityOnResume(null);
        tj.activityOnPause(null);
        // The upload started by the pause must end first, so that only the timer can carry
        // "after_pause".
        StatsTestSupport.settle();
        tj.event(s.app, "after_pause");
        tj.activityOnResume(null);
        assertEquals("after_pause", new JSONObject(s.next("/report")).getJSONArray("events")
                .getJSONObject(0).getString("event_name"));
    }

    @Test
    public void configWithoutNumbersKeepsDefaults() throws Exception {
        // The config sets only the URL, so gap and count keep their defaults of 60 and 30.
        s.answers.put("/black", "{\"cfg\":{\"bd_url\":\"" + s.url("/report3") + "\"}}");
        s.initSynced();
        tj.activityOnResume(null);
        // The stored URL changing is the sign that the config has been applied.
        StatsTestSupport.await(() -> PrefsUtil.getString("mmkv_bd_url", "").endsWith("/report3"));
        assertEquals(60, PrefsUtil.getInt("mmkv_bd_gap", -1));
        assertEquals(30, PrefsUtil.getInt("mmkv_bd_mount", -1));
        tj.activityOnPause(null);
        StatsTestSupport.settle();
        tj.activityOnResume(null);
        tj.event(s.app, "still_on");
        tj.activityOnPause(null);
        assertNotNull(s.next("/report3"));
    }

    @Test
    public void eventRecordedBeforeSyncGetsSyncedTimeAtUpload() throws Exception {
        // The responder holds its reply until ntpGate opens, so "early" is stored before any sync.
        s.holdNtp = true;
        TJManager.getInstance().init(s.app);
        long recorded = System.currentTimeMillis();
        tj.event(s.app, "early");
        // A data_status of 0 marks a row stored before the clock was synced.
        assertEquals(0, s.row("early").getInt("data_status"));
        s.ntpGate.countDown();
        StatsTestSupport.await(() -> NtpClock.getInstance().synced);
        // The 10 s that pass before the upload are outside the 5 s tolerance below. The shift
        // staying near NTP_OFFSET shows event_time is rebuilt from the moment of recording, not
        // taken at upload.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        tj.activityOnPause(null);

        JSONObject event = new JSONObject(s.next("/report")).getJSONArray("events").getJSONObject(0);
        long shift = event.getLong("event_time") - recorded;
        assertTrue("shift " + shift, Math.abs(shift - StatsTestSupport.NTP_OFFSET) < 5000);
        // The helper field used for the rebuild is dropped before sending.
        assertFalse(event.has("elapsed_real_time"));
    }

    @Test
    public void sessionsCountPerRunAndOverTheAppsLife() throws Exception {
        s.initSynced();
        tj.activityOnResume(null);
        tj.event(s.app, "a");
        tj.activityOnPause(null);
        StatsTestSupport.settle();
        tj.activityOnResume(null);
        tj.event(s.app, "b");
        JSONObject b = s.row("b");
        assertEquals(2, b.getInt("_session_id"));
        assertEquals(2, b.getInt("_life_session_id"));

        // Prefs survive the reset, so the per-run count restarts at 1 while the lifetime count
        // goes on to 3.
        StatsTestSupport.resetModule();
        s.initSynced();
        tj.activityOnResume(null);
        tj.event(s.app, "c");
        JSONObject c = s.row("c");
        assertEquals(1, c.getInt("_session_id"));
        assertEquals(3, c.getInt("_life_session_id"));
    }

    @Test
    public void launchSecondsStayInRangeWithoutALaunchStage() throws Exception {
        // A startTime of 0 stands for no launch stage having been recorded.
        Field start = DnReporter.class.getDeclaredField("startTime");
        start.setAccessible(true);
        start.set(null, 0L);
        // A clock ahead of this one whose milliseconds, cut to 32 bits, would be negative.
        s.ntpOffset = ((3L << 30) - System.currentTimeMillis()) & 0xFFFFFFFFL;
        // 3 << 30 is 3,221,225,472, above Integer.MAX_VALUE (2,147,483,647). Synced milliseconds
        // near that value turn negative as an int.
        s.initSynced();
        DNAnalyticsAgent.trackEvents("sdk_b_ch", new HashMap<String, Object>());
        int time = s.row("sdk_b_ch").getInt("time");
        assertTrue("time " + time, time >= 0 && time <= 40);
    }
}
