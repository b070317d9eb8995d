package com.brilavan.tj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import app.sdk.core.CoreManager;

import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.ad.common.SplashAdManager;
import com.brilavan.ad.common.SplashAdManagerTest;
import com.brilavan.core.common.utils.PrefUtil;
import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.tj.dnstatistics.DNAnalyticsAgent;
import com.brilavan.tj.dnstatistics.network.NtpClock;
import com.brilavan.tj.dnstatistics.network.PreferenceStore;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * One test per statistics job, through TJManager and DNAnalyticsAgent as the SDK calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsJobsTest {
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

    private static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        // kv holds key/value pairs; an odd count throws at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void recordsEventWithCommonFieldsSkippingBlackAndSwitchedOff() throws Exception {
        s.initSynced();
        // The first resume opens the session, so both session ids are 1.
        TJManager.getInstance().activityOnResume(null);
        HashMap<String, Object> params = new HashMap<>();
        params.put("reyun_event", "e1");
        DNAnalyticsAgent.trackEvents("reyun_strategy_reach", params);
        // Names matching ad_*_default_load are filtered, so only one row is stored.
        DNAnalyticsAgent.trackEvents("ad_video_default_load", new HashMap<String, Object>());

        JSONObject row = s.row("reyun_strategy_reach");
        assertEquals("e1", row.getString("reyun_event"));
        assertEquals("reyun_strategy_reach", row.getString("event_name"));
        assertEquals(1, row.getInt("_session_id"));
        assertEquals(1, row.getInt("_life_session_id"));
        assertEquals(1, row.getInt("data_status"));
        assertFalse(row.getString("_none_id").isEmpty());
        // event_time must come from the NTP clock: within 5 s of the offset StatsTestSupport gives
        // the time server.
        long shift = row.getLong("event_time") - System.currentTimeMillis();
        assertTrue("event_time from the NTP clock: " + shift, Math.abs(shift - StatsTestSupport.NTP_OFFSET) < 5000);
        assertEquals(1, s.rows().size());

        // Setting mmkv_bd_enable to 0 switches recording off, so the row count stays at 1.
        PrefsUtil.putInt("mmkv_bd_enable", 0);
        DNAnalyticsAgent.trackEvents("after_switch_off", new HashMap<String, Object>());
        assertEquals(1, s.rows().size());
    }

    /** The pay side's events, as VivoAgent sends them, go up with the timer's batch. */
    @Test
    public void timerUploadsGzipBatchWithCommonFields() throws Exception {
        // A gap of 1 lets the timer send the batch while the test waits for it.
        PrefsUtil.putInt("mmkv_bd_gap", 1);
        s.initSynced();
        tj.activityOnResume(null);
        tj.event(s.app, "app_login_succ");
        tj.event(s.app, "app_antiaddiction_pop", map("age", "12"));

        JSONObject batch = new JSONObject(s.next("/report"));
        assertEquals("zid-1", batch.getString("umid"));
        assertEquals("aid-1", batch.getString("android_id"));
        assertEquals("android", batch.getString("os"));
        assertTrue(batch.has("lsn") && batch.has("retrytimes") && batch.has("timestamp"));
        assertEquals(2, batch.getInt("eventsize"));
        JSONArray events = batch.getJSONArray("events");
        assertEquals("app_login_succ", events.getJSONObject(0).getString("event_name"));
        assertEquals("12", events.getJSONObject(1).getString("age"));
        // data_status is kept in stored rows but left out of uploaded events.
        assertFalse(events.getJSONObject(0).has("data_status"));
        // Uploaded rows are deleted from the store.
        StatsTestSupport.await(() -> s.rows().isEmpty());
    }

    @Test
    public void remoteConfigBlacklistsAndSetsUploadRules() throws Exception {
        // The remote config blacklists bad_ev, sets batches of one (bd_mount 1) and moves uploads
        // to /report2.
        s.answers.put("/black", "{\"names\":[\"bad_ev\"],\"cfg\":{\"bd_gap\":1,\"bd_mount\":1,\"bd_enable\":1,"
                + "\"bd_url\":\"" + s.url("/report2") + "\",\"bd_ip\":\"" + s.url("/backup2") + "\"}}");
        s.initSynced();
        tj.activityOnResume(null);
        String query = s.next("/black");
        assertTrue(query, query.startsWith("value="));
        // bd_mount defaults to 30, so a value of 1 shows the config has been applied.
        StatsTestSupport.await(() -> PrefsUtil.getInt("mmkv_bd_mount", 30) == 1);

        tj.event(s.app, "bad_ev");
        tj.event(s.app, "good_1");
        tj.event(s.app, "good_2");
        assertNull(s.row("bad_ev"));
        // Batches of one to the new URL: one on background, the next when the new gap's timer fires.
        tj.activityOnPause(null);
        assertEquals(1, new JSONObject(s.next("/report2")).getJSONArray("events").length());
        StatsTestSupport.settle();
        tj.activityOnResume(null);
        assertEquals("good_2", new JSONObject(s.next("/report2")).getJSONArray("events")
                .getJSONObject(0).getString("event_name"));

        // Neither a later resume nor a new run within 6 hours asks again.
        StatsTestSupport.resetModule();
        s.initSynced();
        tj.activityOnResume(null);
        // Gives a stray request time to reach the server before the count is checked.
        Thread.sleep(300);
        assertEquals(1, s.hits("/black"));
    }

    @Test
    public void gameStateTravelsWithStayTimeOnBackground() throws Exception {
        s.initSynced();
        tj.activityOnResume(null);
        tj.event(s.app, "um_plus_game_level", map("game_level", "L3"));
        tj.event(s.app, "pay_token_change", map("token_type", "1", "after_token", "100"));
        // An activity whose valid_time has passed is dropped from stay_time.
        tj.event(s.app, "game_activity", map("activity_id", "old", "valid_time", "2001/01/01"));
        tj.event(s.app, "game_activity", map("activity_id", "live", "valid_time", "2999/12/31"));
        // Advancing the clock 5 s makes stay_time report "5000" ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        tj.activityOnPause(null);

        JSONArray events = new JSONObject(s.next("/report")).getJSONArray("events");
        JSONObject stay = events.getJSONObject(events.length() - 1);
        assertEquals("stay_time", stay.getString("event_name"));
        assertEquals("5000", stay.getString("time"));
        assertEquals("L3", stay.getString("level_id"));
        assertEquals("100", stay.getString("token_coin"));
        JSONArray activities = new JSONArray(stay.getString("activities"));
        assertEquals(1, activities.length());
        assertEquals("live", activities.getJSONObject(0).getString("activity_id"));
        // The latest token balance is also kept in prefs after it is sent.
        assertEquals("100", PrefsUtil.getString("_kafka_token_coin_", ""));
    }

    /** The first answer fails validation, so the next server's answer sets the clock. */
    @Test
    public void ntpCorrectsTheClock() throws Exception {
        // The first reply fails validation, so a second request to the next server is needed;
        // hence 2 requests.
        s.badNtpReplies.set(1);
        s.initSynced();
        long shift = NtpClock.getInstance().getCurrentDate().getTime() - System.currentTimeMillis();
        assertTrue("shift " + shift, Math.abs(shift - StatsTestSupport.NTP_OFFSET) < 5000);
        assertEquals(2, s.ntpRequests.get());
    }

    /** A splash shown by config, clicked and skipped: its events reach the store through TrackManager. */
    @Test
    public void adEventsAreRenamedByTypeAndPosition() throws Exception {
        s.initSynced();
        CoreManager.getInstance2().applicationAttachBaseContext(s.app, s.app);
        AdSdkCoordinator.getSharedInstance().applicationAttachBaseContext(s.app, s.app);
        CoreManager.getInstance2().activityOnCreate(Robolectric.buildActivity(Activity.class).setup().get());
        PrefUtil.putString("vigame_adCfg2", "config", SplashAdManagerTest.CONFIG);
        assertTrue(SplashAdManager.getSharedInstance().showSplash());
        FrameLayout splash = AdSdkCoordinator.getSharedInstance().getAdLayout("splash");
        SplashAdManagerTest.runUntil(() -> splash.findViewWithTag("ad") != null);
        splash.findViewWithTag("ad").performClick();
        splash.findViewWithTag("close").performClick();

        for (String key : new String[]{"ad_splash_show", "ad_splash_showed", "ad_splash_splash_showed",
                "ad_splash_click"}) {
            assertNotNull(key, s.row(key));
        }
        // The load row itself is filtered (ad_*_default_load).
        JSONObject loaded = s.row("ad_splash_default_loaded");
        assertEquals("sid-1", loaded.getString("ad_sid"));
        assertTrue(loaded.get("vivo_pos-1_duration") instanceof Integer);
    }

    @Test
    public void customParametersSurviveARestartAndJoinStayTime() throws Exception {
        s.initSynced();
        // Custom parameters are stored, and after the module reset they must still be attached to
        // the first event.
        PreferenceStore.getInstance().addCustomParameters("{\"vip\":\"gold\"}");
        StatsTestSupport.resetModule();
        s.initSynced();
        tj.activityOnResume(null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        tj.activityOnPause(null);
        JSONArray events = new JSONObject(s.next("/report")).getJSONArray("events");
        assertEquals("gold", events.getJSONObject(0).getString("vip"));
    }
}
