package com.brilavan.ad.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import app.sdk.core.CoreManager;

import com.brilavan.core.common.log.Logger;
import com.brilavan.core.common.utils.PrefUtil;
import com.brilavan.track.TrackManager;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric tests of the splash flow. Each test builds the config from CONFIG and reads the
 * outcome from the DNSDK- log tags, prefs and the coordinator's "splash" layout.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashAdManagerTest {
    /** One splash entry, always shown, drawing from rate_a: its one key k1 is the vivo slot pos-1. */
    public static final String CONFIG = "{\"entries\":[{\"name\":\"splash\",\"type\":\"splash\",\"weight\":100,\"key\":\"rate_a\"}],"
            + "\"agents\":[{\"agent\":\"vivo\",\"appid\":\"app-1\",\"appkey\":\"key-1\",\"items\":[{\"key\":\"k1\",\"code\":\"pos-1\","
            + "\"type\":\"splash\",\"sid\":\"sid-1\",\"adsource_type\":\"self\",\"ecpm\":12}]}],"
            + "\"rates\":{\"rate_a\":{\"weights\":[100],\"keys\":[\"k1\"]}}}";

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The assertions read lines under the DNSDK- tags, so logging has to be on before anything
        // runs.
        Logger.getInstance().setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        // Application-level attach runs before the activity exists, in the order the app starts,
        // and the activity is then handed to the core.
        CoreManager.getInstance2().applicationAttachBaseContext(app, app);
        AdSdkCoordinator.getSharedInstance().applicationAttachBaseContext(app, app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoreManager.getInstance2().activityOnCreate(activity);
        // The singleton outlives a test: each starts with no loaded config.
        Field loaded = SplashAdManager.class.getDeclaredField("adConfig");
        loaded.setAccessible(true);
        loaded.set(SplashAdManager.getSharedInstance(), null);
    }

    /**
     * Messages logged under "DNSDK-" + tag, in logging order.
     */
    static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DNSDK-" + tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /**
     * Polls in real time, up to 100 × 50 ms = 5 s, for work done off the main looper such as the
     * HTTP exchange. The final assert makes a timeout fail the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs main-looper tasks, delayed ones included, until condition holds. */
    public static void runUntil(BooleanSupplier condition) {
        // At most 50 tasks, so a condition that never holds fails instead of spinning forever.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void configIsFetchedReportedAndCachedButNotOverwrittenByAFailure() throws Exception {
        final List<String> queries = new CopyOnWriteArrayList<>();
        final AtomicInteger status = new AtomicInteger(200);
        // Port 0 lets the OS pick a free port on loopback; the URL below reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/splash", exchange -> {
            // Drops a 6-character prefix of the raw query and URL-safe Base64-decodes the rest
            // into the JSON the manager sent.
            queries.add(new String(Base64.getUrlDecoder().decode(exchange.getRequestURI().getRawQuery().substring(6)),
                    StandardCharsets.UTF_8));
            // Any status other than 200 gets "busy" as its body, which is not a config.
            byte[] body = (status.get() == 200 ? CONFIG : "busy").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status.get(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // A static field, so it stays set on the manager until something changes it.
            SplashAdManager.splashServer = "http://cfg.splash-config.example:" + server.getAddress().getPort() + "/";
            SplashAdManager.getSharedInstance().requestSplashConfig(activity);
            // A successful fetch is cached verbatim in prefs file "vigame_adCfg2" under key
            // "config".
            await(() -> CONFIG.equals(PrefUtil.getString("vigame_adCfg2", "config", "")));
            JSONObject sent = new JSONObject(queries.get(0));
            assertTrue(sent.has("appid") && sent.has("pid") && sent.has("cha_id"));
            // The request event is already logged once the cache is written. The response event
            // may come later, so it is awaited.
            assertTrue(logs("UmengNative").stream().anyMatch(m -> m.startsWith("event sdk_splash_cfg_req_new")));
            await(() -> logs("UmengNative").stream().anyMatch(m -> m.startsWith("event sdk_splash_cfg_resp_new")));

            // The second round fails with 500. It still logs a response event (2 in all), but the
            // cached config must stay the first one.
            status.set(500);
            SplashAdManager.getSharedInstance().requestSplashConfig(activity);
            await(() -> logs("UmengNative").stream().filter(m -> m.startsWith("event sdk_splash_cfg_resp_new")).count() == 2);
            assertEquals(CONFIG, PrefUtil.getString("vigame_adCfg2", "config", ""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void showSplashOpensTheVivoSplashOfTheDrawnSlot() {
        // showSplash takes its config from the prefs cache, with no network.
        PrefUtil.putString("vigame_adCfg2", "config", CONFIG);
        assertTrue(SplashAdManager.getSharedInstance().showSplash());
        assertTrue(logs("UmengNative").contains("event app_splash_start"));
        final FrameLayout splash = AdSdkCoordinator.getSharedInstance().getAdLayout("splash");
        // The vivo splash view tagged "ad" only appears after main-looper tasks run.
        runUntil(() -> splash.findViewWithTag("ad") != null);
    }

    @Test
    public void weightRolledOutAndMissingRateGroupReportOpenFailure() {
        // Weight 0 rolls the entry out. Then rate_b names no group under "rates". Each case logs
        // one "openResult -1", so 2 in all.
        PrefUtil.putString("vigame_adCfg2", "config", CONFIG.replace("\"weight\":100", "\"weight\":0"));
        assertFalse(SplashAdManager.getSharedInstance().showSplash());
        PrefUtil.putString("vigame_adCfg2", "config", CONFIG.replace("\"key\":\"rate_a\"", "\"key\":\"rate_b\""));
        assertFalse(SplashAdManager.getSharedInstance().showSplash());
        assertEquals(2, logs("ADManagerNative").stream().filter(m -> m.startsWith("openResult -1")).count());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void agentWhoseAdapterCannotOpenASplashReportsOpenFailure() throws Exception {
        SplashAdManager manager = SplashAdManager.getSharedInstance();
        // Fills adapterNames (agent to class name). Mapping "plain" to java.lang.Object gives an
        // agent whose adapter class has no splash to open.
        manager.loadAdapterConfigs(activity);
        Field names = SplashAdManager.class.getDeclaredField("adapterNames");
        names.setAccessible(true);
        ((HashMap<String, String>) names.get(manager)).put("plain", "java.lang.Object");
        PrefUtil.putString("vigame_adCfg2", "config", CONFIG.replace("\"agent\":\"vivo\"", "\"agent\":\"plain\""));
        assertFalse(manager.showSplash());
        assertTrue(logs("ADManagerNative").contains("openResult -1 plain"));
    }

    @Test
    @Config(shadows = ShadowTrackManager.class, instrumentedPackages = "com.brilavan.track")
    public void natSplashOpensTheExpressSplashOnceTheSdkIsUpAndTracksItsEnd() {
        AdConfig source = new AdConfig();
        source.parse("{\"appid\":\"app-1\",\"name\":\"vivo\"}");
        AdSdkCoordinator.getSharedInstance().loadAdSource(source);
        // Runs the vivo SDK start posted on the main looper, so the SDK is up before showSplash.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the item's type changes: the entry's "type" is followed by "weight", not "sid", so
        // it stays "splash".
        PrefUtil.putString("vigame_adCfg2", "config", CONFIG.replace("\"type\":\"splash\",\"sid\"", "\"type\":\"natSplash\",\"sid\""));
        ShadowTrackManager.events.clear();
        assertTrue(SplashAdManager.getSharedInstance().showSplash());
        final FrameLayout splash = AdSdkCoordinator.getSharedInstance().getAdLayout("splash");
        runUntil(() -> splash.findViewWithTag("ad") != null);
        // Five seconds of looper time let the express splash end. Its view must then be gone, and
        // its end tracked with the item's sid, source type and ecpm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, splash.getChildCount());
        assertTrue(ShadowTrackManager.events.contains("dnwx_ad sid-1 self 12"));
    }

    /** Records what TrackManager is handed. */
    @Implements(value = TrackManager.class, isInAndroidSdk = false)
    public static class ShadowTrackManager {
        /**
         * Static and shared across tests, so each test that reads it clears it first.
         */
        static final List<String> events = new CopyOnWriteArrayList<>();

        @Implementation
        protected void event(String event, HashMap<String, String> map) {
            // One line per event: name, ad_sid, adsource_type, ecpm. A missing key shows as
            // "null".
            events.add(event + " " + map.get("ad_sid") + " " + map.get("adsource_type") + " " + map.get("ecpm"));
        }
    }

    @Test
    @Config(shadows = ShadowTrackManager.class, instrumentedPackages = "com.brilavan.track")
    public void splashTrackingReachesTrackManagerAfterTheConfigIsReleased() {
        PrefUtil.putString("vigame_adCfg2", "config", CONFIG);
        ShadowTrackManager.events.clear();
        assertTrue(SplashAdManager.getSharedInstance().showSplash());
        // The load event is the first one TrackManager receives; the self event follows later on
        // the looper.
        runUntil(() -> ShadowTrackManager.events.contains("dnwx_self_ad sid-1 self 12"));
        assertEquals("dnwx_load_ad sid-1 self 12", ShadowTrackManager.events.get(0));
    }
}
