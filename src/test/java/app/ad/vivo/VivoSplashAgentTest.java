package app.ad.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import app.res.ids.IdRes;
import app.sdk.core.CoreManager;
import app.splash.config.SplashConfig;

import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.core.common.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VivoSplashAgentTest {
    private FrameLayout splash;

    @Before
    public void setUp() {
        // Logging must be on: tracked() reads reportTrack's log lines.
        Logger.getInstance().setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        CoreManager.getInstance2().applicationAttachBaseContext(app, app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoreManager.getInstance2().activityOnCreate(activity);
        splash = AdSdkCoordinator.getSharedInstance().getAdLayout("splash");
        // Cleared after setup, so tracked() sees only this test's reports.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // The SplashConfig singleton keeps noSplash across tests, so it is reset after each one.
        SplashConfig.getInstance().setNoSplash(false);
    }

    /** Starts the splash of slot pos-1 as SplashAdManager's config path does (id -1). */
    private static void load() {
        HashMap<String, String> params = new HashMap<>();
        params.put("code", "pos-1");
        params.put("type", "splash");
        params.put("id", "-1");
        new VivoSplashAgent().load("pos-1", new AdParam(params), null);
    }

    /** Runs main-looper tasks, delayed ones included, until condition holds. */
    private static void runUntil(BooleanSupplier condition) {
        // Runs at most 50 tasks, so a condition that never holds fails the assert instead of
        // looping forever.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The splash events reportTrack was asked for, in order ("" for a status without one). */
    private static List<String> tracked() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DNSDK-splashTrack")) {
            // Takes the text between "eventId : " and the full-width comma '，'. A line without
            // that comma makes substring throw.
            events.add(item.msg.substring("eventId : ".length(), item.msg.indexOf('，')));
        }
        return events;
    }

    @Test
    public void splashViewGivesWayToTheAdWhichReportsShowClickSkipAndClose() {
        load();
        runUntil(() -> splash.getChildCount() > 0);
        assertNotNull(splash.findViewById(IdRes.vigame_splash_bg));

        runUntil(() -> splash.findViewWithTag("ad") != null);
        // The splash background is gone once the ad view is shown.
        assertNull(splash.findViewById(IdRes.vigame_splash_bg));
        splash.findViewWithTag("ad").performClick();
        splash.findViewWithTag("close").performClick();
        assertEquals(0, splash.getChildCount());
        // The full report sequence, in order, from loading to close.
        assertEquals(List.of("", "dnwx_self_ad", "dnwx_clicked_ad", "dnwx_loaded_ad", "dnwx_self_ad", "dnwx_ad", ""), tracked());
    }

    @Test
    public void noSplashAddsNoViewBeforeTheAd() {
        SplashConfig.getInstance().setNoSplash(true);
        load();
        runUntil(() -> splash.findViewWithTag("ad") != null);
        // Only the ad view is added, with no splash background before it.
        assertEquals(1, splash.getChildCount());
    }

    @Test
    public void aNullParamTakesTheFallbackPath() {
        // A null AdParam still shows an ad, and that ad can be closed.
        new VivoSplashAgent().load("pos-1", null, null);
        runUntil(() -> splash.findViewWithTag("ad") != null);
        splash.findViewWithTag("close").performClick();
        assertEquals(0, splash.getChildCount());
    }
}
