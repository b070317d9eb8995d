package app.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brilavan.core.common.log.Logger;
import com.brilavan.core.common.utils.PrefUtil;
import com.brilavan.core.kinetic.common.param.Utils;
import com.qq.e.base.IBase;
import app.res.ids.StringRes;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CoreManagerTest {
    public static class GameActivity extends Activity implements IBase {
    }

    private Application app;
    private CoreManager core;
    private GameActivity activity;

    /** A fresh process: SingletonBase's cached instances are dropped. */
    private CoreManager newRun() throws Exception {
        // InstanceCache.instances is a private static map. Clearing it makes getInstance2 build a
        // new CoreManager, while prefs and files stay, as after a restart.
        Class<?> cache = Class.forName("com.brilavan.core.common.singleton.SingletonBase$InstanceCache");
        Field instances = cache.getDeclaredField("instances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        CoreManager manager = CoreManager.getInstance2();
        // Attach comes before create, in the order the platform calls them.
        manager.applicationAttachBaseContext(app, app);
        manager.applicationOnCreate(app);
        return manager;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Logging must be on, since several tests assert on DNSDK- log lines.
        Logger.getInstance().setEnabled(true);
        core = newRun();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        core.activityOnCreate(activity);
    }

    /**
     * True if any line logged under "DNSDK-" + tag contains the text.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DNSDK-" + tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    /**
     * A depth-first search that returns the first WebView under view, or null if there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void agreementIsRememberedAcrossRuns() throws Exception {
        assertFalse(core.isUserAgreed());
        core.showAgreementDialog();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so that anything the click posted has run before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(core.isUserAgreed());
        // A fresh run still reports agreement, so it was persisted.
        assertTrue(newRun().isUserAgreed());
    }

    @Test
    public void webDialogEventsReachNativeAndFeedbackOpensPage() throws Exception {
        // Nothing listens on loopback port 9. The page never needs to load, because only the JS
        // bridge is exercised.
        core.openWebDialog("活动", "http://127.0.0.1:9/page");
        WebView webView = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // This is the object registered for page script as "vigame". onEvent is called by
        // reflection, the way page script would call it.
        Object page = shadowOf(webView).getJavascriptInterface("vigame");
        java.lang.reflect.Method onEvent = page.getClass().getMethod("onEvent", String.class, String.class);
        onEvent.setAccessible(true);
        onEvent.invoke(page, "giveReward", "gold5");
        onEvent.invoke(page, "jumpTo", "shop");
        ShadowLooper.idleMainLooper();
        // Each bridge event reaches the native side, which logs it.
        assertTrue(logged("CoreNative", "reward gold5"));
        assertTrue(logged("CoreNative", "jump shop"));

        core.openFeedback("u1");
        WebView feedback = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shadowOf(feedback).getLastLoadedUrl()
                .startsWith("https://pro.service.example/feedback/questionFeedback.html?value="));
    }

    @Test
    public void urlOrStoreOpensStoreElseBrowser() {
        // A single-quoted JSON with a package opens that package's market page. An empty second
        // argument falls back to a browser view of the URL.
        core.openUrlOrStore("http://127.0.0.1:9/game", "{'package':'com.example.game'}");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", store.getDataString());
        core.openUrlOrStore("http://127.0.0.1:9/game", "");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:9/game", browser.getDataString());
    }

    @Test
    public void buyChannelIsStoredReportedAndHeard() {
        final List<String> heard = new ArrayList<>();
        final List<Integer> results = new ArrayList<>();
        core.addBuyChannelListener((channel, act) -> heard.add(channel + "/" + act));
        // The listener is registered before setBuyChannel, so it gets the later answer.
        core.whenMmReady(results::add);
        core.setBuyChannel("ch1", "act1", 0);
        assertEquals("ch1", Utils.getBuyChannel());
        assertEquals("act1", Utils.getBuyChannel2());
        assertEquals("ch1/act1", heard.get(0));
        assertTrue(logged("UmengNative", "sdk_b_ch"));
        // Advances 4 seconds of fake time, after which whenMmReady has answered -1.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Integer.valueOf(-1), results.get(0));
    }

    @Test
    public void initSetsDefaultBuyChannelWhenNoneCame() {
        core.init();
        // After 5 seconds with no buy channel, init sets "notMatch".
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("notMatch", Utils.getBuyChannel());
    }

    @Test
    public void nativeConfigsAreParsedAndHeard() throws Exception {
        // The native configs are read from VigamePrefs.xml in the files dir, so the file must
        // exist before init.
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "VigamePrefs.xml"))) {
            w.write("<prefs><ConfigAD2>{\"appid\":\"a1\"}</ConfigAD2><XYXCfg>{\"x\":\"1\"}</XYXCfg>"
                    + "<MMChnl>{\"auth\":\"1\"}</MMChnl></prefs>");
        }
        final List<String> statuses = new ArrayList<>();
        final List<Integer> results = new ArrayList<>();
        core.addResultListener((type, result) -> statuses.add(type + ":" + result));
        core.whenMmReady(results::add);
        core.init();
        assertTrue(statuses.contains("CTYPE_AD:SUCCESS"));
        assertTrue(statuses.contains("CTYPE_MM:SUCCESS"));
        // With MMChnl present, the mm-ready listener gets 1.
        assertEquals(Integer.valueOf(1), results.get(0));
        assertEquals("1", core.getMmChannelConfig().getValue("auth", "0"));
        assertNotNull(core.getAdConfig());

        // dispatchResult takes enum ordinals, and listeners hear the names.
        core.dispatchResult(ChannelType.CTYPE_MM.ordinal(), ResultCode.FAIL_NET.ordinal());
        assertEquals("CTYPE_MM:FAIL_NET", statuses.get(statuses.size() - 1));
    }

    @Test
    public void floatWindowOpensTipDialog() {
        core.showFloatWindow();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View button = content.findViewWithTag("sdk_float_window");
        button.performClick();
        AlertDialog tip = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        // The tip text is the first entry of sdk_company_tips.
        String expected = app.getResources().getStringArray(StringRes.sdk_company_tips)[0];
        assertEquals(expected, shadowOf(tip).getMessage().toString());
    }

    @Test
    public void updateParamsAreHandedOnIntact() {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "http://127.0.0.1:9/game.apk");
        core.setPendingUpdateParams(params);
        core.activityOnResume(activity);
        // The caller's map must come back with nothing added or removed.
        assertEquals(1, params.size());
    }

    @Test
    public void downloadAppNotifiesAndInstalls() throws Exception {
        // 50000 zero bytes, since only the size is checked.
        final byte[] apk = new byte[50000];
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
            core.downloadApp(url);
            Intent install = null;
            // Polls for up to 5 s (100 × 50 ms) for the install intent, idling the main looper
            // each time while the download runs.
            for (int i = 0; i < 100 && install == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                install = shadowOf(app).getNextStartedActivity();
            }
            assertNotNull(install);
            assertEquals("application/vnd.android.package-archive", install.getType());
            File file = new File(PrefUtil.getString("apk", url, ""));
            // The saved file holds every byte that was served.
            assertEquals(apk.length, Files.size(file.toPath()));
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Exactly one notification for the download.
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
        } finally {
            // In finally, so the server stops even when an assert fails.
            server.stop(0);
        }
    }
}
