package com.brilavan.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.sdk.core.CoreManager;

import com.brilavan.core.common.log.Logger;
import com.brilavan.core.common.utils.HashUtil;
import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.core.kinetic.jni.CoreNative;
import com.brilavan.core.kinetic.common.param.Utils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackStrategyTest {
    private HttpServer server;
    /** Body served per path; unlisted paths answer "{}". */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    /** Each request as "path decoded-value". */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** What the test listener received, as "event type". */
    private final List<String> fired = new CopyOnWriteArrayList<>();
    private final List<TrackStrategy> started = new CopyOnWriteArrayList<>();

    private final TrackStrategy.TrackListener listener = new TrackStrategy.TrackListener() {
        @Override
        public void onEvent(String event, int type, Map<String, String> map) {
            fired.add(event + " " + type);
        }

        @Override
        public void onConfigLoaded(int type) {
        }
    };

    @Before
    public void serve() throws Exception {
        Utils.setContext(RuntimeEnvironment.getApplication());
        Logger.getInstance().setEnabled(true);
        // Answers the check request as approved; other paths get "{}".
        bodies.put("/v1/checkReyunEvent", "{\"code\":200}");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            // Every request is expected to carry a single value= query in URL-safe Base64.
            requests.add(path + " " + new String(Base64.getUrlDecoder().decode(query.substring("value=".length())),
                    StandardCharsets.UTF_8));
            byte[] body = bodies.getOrDefault(path, "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only the port comes from the local server.
        TrackStrategy.cfgServer = "http://config-server.example:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // Disables strategies made directly and those owned by the manager, so nothing reports
        // after the server stops.
        started.addAll(TrackManager.getInstance().strategies.values());
        for (TrackStrategy strategy : started) {
            strategy.disableReport();
        }
        // The manager is a singleton, so its strategies would otherwise carry into the next test.
        TrackManager.getInstance().strategies.clear();
        server.stop(0);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 100 ms apart, about 10 s.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private long count(String prefix) {
        return requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    private static String rule(String event, int eventType, String extra) {
        return "{\"event\":\"" + event + "\",\"eventType\":" + eventType + "," + extra + "}";
    }

    /** A started strategy with these rules in its cached config, so nothing is fetched. */
    private TrackStrategy cachedStrategy(int type, String rules) {
        PrefsUtil.putInt("wb_channel_got", 1);
        // The cache key is the hash of "track_cfg_dn_" plus the type, and the buy channel once one
        // is set, as in "track_cfg_dn_0notMatch".
        PrefsUtil.putString(HashUtil.hash("track_cfg_dn_" + type), rules);
        TrackStrategy strategy = new TrackStrategy(type);
        strategy.setListener(listener);
        strategy.init();
        started.add(strategy);
        return strategy;
    }

    private static HashMap<String, String> ad(String adType, String ecpm) {
        HashMap<String, String> map = new HashMap<>();
        map.put("ad_type", adType);
        map.put("ecpm", ecpm);
        return map;
    }

    @Test
    public void launchConfigIsFetchedCachedAndReportedWhenItsRuleFires() throws Exception {
        String launchRules = "[" + rule("launch", 4, "\"customerEvent\":\"open_shop\",\"times\":1,\"reportType\":4") + "]";
        bodies.put("/v1/reyunLaunch", "{\"data\":" + launchRules + "}");
        PrefsUtil.putInt("wb_channel_got", 1);
        TrackManager.getInstance().init();
        await(() -> PrefsUtil.getInt("sdk_track_person_flag", 0) == 1);
        assertEquals(new org.json.JSONArray(launchRules).toString(), PrefsUtil.getString("reyun_launch_cfg", ""));
        // The launch strategy's type is -1. Its active flag stays 0 until the launch rule fires.
        assertEquals(0, PrefsUtil.getInt("track_active_flag_-1", 0));

        TrackManager.getInstance().event("open_shop", null);
        assertEquals(1, PrefsUtil.getInt("track_active_flag_-1", 0));
    }

    @Test
    public void cachedEmptyLaunchConfigReportsLaunch() {
        PrefsUtil.putString("reyun_launch_cfg", "[]");
        // An empty cached launch config reports launch at once, with no fetch and no person flag.
        cachedStrategy(-1, "").checkActiveFlag();
        assertEquals(List.of("launch -1"), fired);
        assertEquals(0, PrefsUtil.getInt("sdk_track_person_flag", 0));
        assertEquals(0, count("/v1/reyunLaunch"));
    }

    @Test
    public void ruleConfigIsFetchedPerBuyChannelAndCached() throws Exception {
        String rules = "[" + rule("r_custom", 4, "\"customerEvent\":\"open_shop\",\"times\":1,\"reportType\":4") + "]";
        bodies.put("/v4/reyunCfg", "{\"data\":" + rules + "}");
        bodies.put("/v1/headlineCfg", "{\"data\":[]}");
        bodies.put("/v1/gdtCfg", "{\"data\":[]}");
        CoreManager.getInstance2().setBuyChannel("notMatch", "notMatch", 0);
        TrackManager.getInstance().init();
        await(() -> !PrefsUtil.getString(HashUtil.hash("track_cfg_dn_0notMatch"), "").isEmpty()
                && !PrefsUtil.getString(HashUtil.hash("track_cfg_dn_2notMatch"), "").isEmpty());
        // Type 0 got one rule and type 1 got none, yet both were fetched and cached.
        assertFalse(TrackManager.getInstance().strategies.get(0).isEventsEmpty());
        assertTrue(TrackManager.getInstance().strategies.get(1).isEventsEmpty());
        assertEquals(1, count("/v1/headlineCfg"));

        // A new buy channel starts a new fetch carrying its buy_id.
        CoreManager.getInstance2().setBuyChannel("ch1", "act1", 0);
        await(() -> !PrefsUtil.getString(HashUtil.hash("track_cfg_dn_0ch1"), "").isEmpty());
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("/v4/reyunCfg") && r.contains("\"buy_id\":\"ch1\"")));
    }

    @Test
    public void ruleFetchWaitsForTheBuyChannel() throws Exception {
        TrackStrategy strategy = new TrackStrategy(1);
        strategy.init();
        // Without a buy channel, no fetch happens in 2 s.
        Thread.sleep(2000);
        assertEquals(0, count("/v1/headlineCfg"));
        CoreManager.getInstance2().setBuyChannel("ch2", "act2", 0);
        await(() -> count("/v1/headlineCfg") == 1);
    }

    @Test
    public void eachRuleKindFiresToListenerAndApprovedOnesToStatistics() throws Exception {
        // Online 30 s in the first 24 h already: the duration rule fires at its threshold.
        PrefsUtil.putLong("reyun_d24HoursTotalOnlineTime", 30);
        // Launched now, so still within the first 24 h.
        PrefsUtil.putLong("reyun_launch_time", System.currentTimeMillis());
        TrackStrategy strategy = cachedStrategy(0, "["
                + rule("r_time", 1, "\"durationType\":4,\"times\":30,\"reportType\":4") + ","
                + rule("r_ecpm", 2, "\"adType\":1,\"ecpmType\":2,\"ecpmValue\":100,\"times\":2,\"reportType\":4") + ","
                + rule("r_ad", 3, "\"adType\":3,\"times\":2,\"reportType\":4") + ","
                + rule("r_custom", 4, "\"customerEvent\":\"open_shop\",\"times\":2,\"reportType\":2") + ","
                + rule("r_level", 5, "\"levelType\":4,\"levelId\":\"3\",\"reportType\":4") + ","
                + rule("r_arpu", 6, "\"ecpmValue\":250,\"reportType\":3") + "]");
        await(() -> fired.contains("r_time 0"));

        strategy.onAdReport(ad("splash", "100"));
        strategy.onAdReport(ad("video", "120"));
        // Neither of the first two ad reports completes a rule.
        assertEquals(List.of("r_time 0"), fired);
        strategy.onAdReport(ad("video", "150"));
        assertTrue(fired.containsAll(List.of("r_ecpm 0", "r_arpu 0")));
        // This fourth report completes r_ad's count of 2.
        strategy.onAdReport(ad("splash", "90"));
        assertTrue(fired.contains("r_ad 0"));
        strategy.checkLevel("sdk_start_level_3");
        // Rule levelType 4 is not met by a level start, only by the failure below.
        assertFalse(fired.contains("r_level 0"));
        strategy.checkLevel("sdk_fail_level_3");
        assertTrue(fired.contains("r_level 0"));

        ShadowLog.clear();
        // Three matching events against times 2 must fire once and send one check. The sleep after
        // the wait gives a second firing time to appear.
        for (int i = 0; i < 3; i++) {
            strategy.checkCustomEvent("open_shop", null);
        }
        await(() -> fired.contains("r_custom 0"));
        Thread.sleep(300);
        // Among these rules only r_custom has reportType 2, which sends a check request.
        assertEquals(1, count("/v1/checkReyunEvent"));
        assertEquals(1, fired.stream().filter("r_custom 0"::equals).count());
        assertTrue(ShadowLog.getLogsForTag("DNSDK-tj-dnstatistics").stream()
                .anyMatch(l -> l.msg.equals("save: reyun_strategy_reach")));
    }

    @Test
    public void ruleOfAnUnknownEventTypeIsSkipped() {
        // An eventType of 9 is skipped without stopping the rules after it.
        cachedStrategy(0, "[" + rule("r_new", 9, "\"times\":1") + ","
                + rule("r_custom", 4, "\"customerEvent\":\"open_shop\",\"times\":1,\"reportType\":4") + "]")
                .checkCustomEvent("open_shop", null);
        assertEquals(List.of("r_custom 0"), fired);
    }

    @Test
    public void managerEventsAndPaymentsReachTheRules() throws Exception {
        PrefsUtil.putInt("wb_channel_got", 1);
        PrefsUtil.putString(HashUtil.hash("track_cfg_dn_0"), "["
                + rule("r_ad", 3, "\"adType\":3,\"times\":1,\"reportType\":2") + ","
                + rule("r_custom", 4, "\"customerEvent\":\"open_shop\",\"times\":1,\"reportType\":2") + ","
                + rule("r_level", 5, "\"levelType\":2,\"levelId\":\"3\",\"reportType\":2") + ","
                + rule("r_arpu", 6, "\"ecpmValue\":700,\"reportType\":2") + "]");
        // A cached launch config goes to the launch strategy and leaves these rules in place.
        PrefsUtil.putString("reyun_launch_cfg", "[]");
        TrackManager.getInstance().init();
        TrackManager.getInstance().event("dnwx_ad", ad("splash", "300"));
        TrackManager.getInstance().event("sdk_finish_level_3", new HashMap<String, String>());
        TrackManager.getInstance().event("open_shop", new HashMap<String, String>());
        // The 300 from the ad is below r_arpu's 700.
        assertEquals(0, PrefsUtil.getInt("reyun_r_arpu", 0));
        // The payment of 0.5 adds 500, giving 800, which passes 700.
        TrackManager.getInstance().pay(0.5f, 1, 2);
        assertEquals(1, PrefsUtil.getInt("reyun_r_arpu", 0));
        for (String event : new String[]{"r_ad", "r_custom", "r_level", "r_arpu"}) {
            await(() -> requests.stream().anyMatch(r -> r.startsWith("/v1/checkReyunEvent")
                    && r.contains("\"type\":\"reyun\"") && r.contains("\"event\":\"" + event + "\"")));
        }
        assertEquals(1, PrefsUtil.getInt("track_type_1_wb_ad_type_3", 0));
        assertEquals(800, PrefsUtil.getInt("reyun_total_arpu", 0));
    }

    /** The native core's active flag, as a test sets it. */
    @Implements(CoreNative.class)
    public static class ShadowCoreNative {
        /**
         * Static, so it is set before the strategies read it.
         */
        static int activeFlag;

        @Implementation
        protected static int nativeGetAFlag() {
            return activeFlag;
        }
    }

    @Test
    @Config(shadows = ShadowCoreNative.class, instrumentedPackages = "com.brilavan.core.kinetic.jni")
    public void activeFlagGatesLaunchPerType() {
        ShadowCoreNative.activeFlag = 2;
        String launchRule = "[" + rule("launch", 4, "\"customerEvent\":\"open_shop\",\"times\":1,\"reportType\":4") + "]";
        for (int type = 0; type <= 2; type++) {
            cachedStrategy(type, launchRule).checkCustomEvent("open_shop", null);
        }
        // With flag 2 only types 0 and 2 fire, and type 1 stays silent.
        assertEquals(List.of("launch 0", "launch 2"), fired);

        ShadowCoreNative.activeFlag = 4;
        PrefsUtil.putString("reyun_launch_cfg", "[]");
        cachedStrategy(-1, "").checkActiveFlag();
        // With flag 4 the launch strategy fires nothing.
        assertEquals(2, fired.size());
    }
}
