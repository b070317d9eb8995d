package app.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.brilavan.core.common.log.Logger;
import com.brilavan.pay.manager.PayManagerImpl;
import com.brilavan.tj.dnstatistics.config.ServerUrls;
import com.brilavan.track.TrackManager;
import com.vivo.ad.AdActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SdkEntryTest {
    private Application app;

    @Before
    public void freshProcess() throws Exception {
        // SdkEntry runs once per process; each test starts as a new process would.
        for (Field field : SdkEntry.class.getDeclaredFields()) {
            // Static references go back to null and boolean fields to false, so the run-once
            // guards open again. Other primitives are left as they are.
            if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            } else if (field.getType() == boolean.class) {
                field.setAccessible(true);
                field.setBoolean(null, false);
            }
        }
        // lastLaunchStage is static and outlives a test, so it goes back to -1.
        Field stage = DnReporter.class.getDeclaredField("lastLaunchStage");
        stage.setAccessible(true);
        stage.setInt(null, -1);
        // Forwarded pauses upload statistics; their fixed backup address is pointed at this machine.
        ServerUrls.backupReportUrl = "http://127.0.0.1:6401/v3/postSdkData";
        app = RuntimeEnvironment.getApplication();
        Logger.getInstance().setEnabled(true);
        ShadowLog.clear();
    }

    /**
     * Counts lines whose tag is exactly "DNSDK-" + tag and whose text contains the given text. A
     * count lets a test prove that something ran exactly once.
     */
    private static int logged(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("DNSDK-" + tag) && item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Each entry point is called twice, so the tests can check that the second call does nothing.
     */
    private void startApp() {
        SdkEntry.applicationAttachBaseContext2(app, app);
        SdkEntry.applicationAttachBaseContext2(app, app);
        SdkEntry.applicationOnCreate2(app);
        SdkEntry.applicationOnCreate2(app);
    }

    @Test
    public void attachAndCreateRunOnceAndReachTheManagers() {
        startApp();
        assertSame(app, CoreManager.getInstance2().getApplication());
        // Once each, even though attach and create were each called twice.
        assertEquals(1, logged("ad-manager", "adapter found: app.ad.vivo.VivoAdapter"));
        assertEquals(1, logged("UmengNative", "event sdk_application_create"));

        // The registered lifecycle callbacks forward activities once the SDK is started.
        Activity game = Robolectric.buildActivity(Activity.class).create().get();
        SdkEntry.initSdk(game, new ReportOptions.Builder().setEnabled(true).build());
        // setup() drives create, start and resume through the registered callbacks.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, logged("core-manager", "activityOnCreate"));
    }

    @Test
    public void initSdkRunsOnceReplaysTheResumedActivityAndRunsTheDeferredInit() {
        startApp();
        Activity game = Robolectric.buildActivity(Activity.class).create().get();
        SdkEntry.onActivityResumed2(game);
        // A resume before initSdk is not forwarded.
        assertEquals(0, logged("core-manager", "activityOnResume"));

        SdkEntry.initSdk(game, new ReportOptions.Builder().setEnabled(true).build());
        // The second initSdk is ignored, so init is logged once.
        SdkEntry.initSdk(game, new ReportOptions.Builder().setEnabled(true).build());
        ShadowLooper.idleMainLooper();
        assertEquals(1, logged("core-manager", "init   ,autoMMC"));
        // The resume seen before initSdk is replayed exactly once.
        assertEquals(1, logged("core-manager", "activityOnResume"));
        assertSame(game, CoreManager.getInstance2().getActivity());
        // RSManager finished, so the deferred init ran: Umeng, then statistics.
        assertEquals(1, logged("dnsdk", "initUmeng"));
        assertTrue(logged("tj-dnstatistics", "historyCustomParameter") > 0);
    }

    @Test
    public void optionsLeftAtTheirDefaultsKeepLogsOnAndTrackingOff() throws Exception {
        startApp();
        Field field = TrackManager.class.getDeclaredField("strategies");
        field.setAccessible(true);
        Map<?, ?> strategies = (Map<?, ?>) field.get(TrackManager.getInstance());
        // TrackManager.init only runs on an empty map. Clearing it shows whether initSdk started
        // tracking.
        strategies.clear();
        Activity game = Robolectric.buildActivity(Activity.class).create().get();
        // Every option is left at its Builder default.
        SdkEntry.initSdk(game, new ReportOptions.Builder().build());
        ShadowLooper.idleMainLooper();
        assertEquals("report-once (on) switches the logs", 1, logged("dnsdk", "initUmeng"));
        assertTrue("tracking waits for setEnabled(true)", strategies.isEmpty());
    }

    @Test
    public void activitiesAreForwardedExceptWhitelistedOnesAndResultsReachPay() {
        startApp();
        Activity game = Robolectric.buildActivity(Activity.class).create().get();
        SdkEntry.initSdk(game, new ReportOptions.Builder().setEnabled(true).build());
        SdkEntry.onActivityCreated2(game);
        SdkEntry.onActivityResumed2(game);
        SdkEntry.onActivityPaused2(game);
        SdkEntry.onActivityDestroyed2(game);
        assertEquals(1, logged("core-manager", "activityOnResume"));
        // The pause forwards one nativeSetActive :0.
        assertEquals(1, logged("core-manager", "nativeSetActive :0"));
        assertEquals("the vivo pay channel is ready", 107, PayManagerImpl.getPayManager().getDefaultPayType());

        // Lifecycle events of vivo's AdActivity are not forwarded to the core.
        Activity vivoAd = Robolectric.buildActivity(AdActivity.class).create().get();
        // Cleared so the counts below cover only AdActivity.
        ShadowLog.clear();
        SdkEntry.onActivityCreated2(vivoAd);
        SdkEntry.onActivityResumed2(vivoAd);
        SdkEntry.onActivityPaused2(vivoAd);
        assertEquals(0, logged("core-manager", "activityOnResume"));
        assertEquals(0, logged("core-manager", "nativeSetActive"));

        final boolean[] privilege = new boolean[1];
        PayManagerImpl.getPayManager().setvivoPrivilegeGame(() -> privilege[0] = true);
        // An intent from com.vivo.game runs the privilege callback once the main looper is idled.
        SdkEntry.onActivityNewIntent(game, new Intent().putExtra("fromPackage", "com.vivo.game"));
        ShadowLooper.idleMainLooper();
        assertTrue(privilege[0]);
        SdkEntry.onActivityResult(game, 1, Activity.RESULT_OK, new Intent());
        // The activity result reaches the vivo pay channel once.
        assertEquals(1, logged("pay-vv", "onActivityResult"));
    }
}
