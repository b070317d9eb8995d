package app.update.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.res.ids.IdRes;
import app.sdk.core.CoreManager;

import com.brilavan.core.common.utils.PrefUtil;
import com.qq.e.base.IBase;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = UpdateManagerTest.HostApp.class)
public class UpdateManagerTest {
    /** A host app that, like the example host, sets up no WorkManager. */
    public static class HostApp extends Application {
    }

    public static class HostActivity extends Activity implements IBase {
    }

    /** A host that ships its own "update_style" skin (the test resource test_update_style). */
    public static class SkinnedActivity extends HostActivity {
        /**
         * This wrapper is built once and cached, so every lookup during dialog inflation goes
         * through the same redirect.
         */
        private Resources skinned;

        @Override
        public Resources getResources() {
            if (skinned == null) {
                Resources base = super.getResources();
                skinned = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String pkg) {
                        // Only the "update_style" name is redirected. Every other name resolves
                        // unchanged.
                        return super.getIdentifier("update_style".equals(name) ? "test_update_style" : name, type, pkg);
                    }
                };
            }
            return skinned;
        }
    }

    /**
     * This is a 64 KiB body. Its half, 32768 bytes, is where /slow.apk stalls, which is the 50%
     * progress asserted later.
     */
    private static final byte[] APK = new byte[64 * 1024];
    /**
     * This latch holds back the second half of /slow.apk. stop() also releases it, so a handler is
     * never left waiting after a test.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * This counts requests to /flaky.apk. The first request gets a 500 and every later one gets
     * the full body.
     */
    private final AtomicInteger flakyHits = new AtomicInteger();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // PrefUtil is initialised per test because assertions read the stored download path keyed
        // by URL.
        PrefUtil.init(RuntimeEnvironment.getApplication());
        // FileProvider keeps the first test's files directory as its root
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Port 0 lets the OS pick a free port. url() reads the bound port back, so tests never
        // depend on a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // The full length is declared up front so the client can turn bytes received into a
            // percentage.
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.createContext("/slow.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            // Only the first half is written and flushed. The client then sees 50% while the rest
            // waits on slowRelease.
            exchange.getResponseBody().write(APK, 0, APK.length / 2);
            exchange.getResponseBody().flush();
            try {
                // The wait is capped at 5 s, so an unreleased handler cannot block the server
                // thread forever.
                slowRelease.await(5, TimeUnit.SECONDS);
                exchange.getResponseBody().write(APK, APK.length / 2, APK.length / 2);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.createContext("/flaky.apk", exchange -> {
            if (flakyHits.incrementAndGet() == 1) {
                // A length of -1 sends the 500 with no body.
                exchange.sendResponseHeaders(500, -1);
            } else {
                exchange.sendResponseHeaders(200, APK.length);
                exchange.getResponseBody().write(APK);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // The latch is released before stopping, so a pending /slow.apk handler finishes instead
        // of waiting out its 5 s.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Type "1" is what the forced-update test offers, and "2" is what the optional-update tests
     * offer.
     */
    private static HashMap<String, String> update(String type, String url) {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", type);
        map.put("url", url);
        map.put("description", "new levels");
        map.put("version", "2.0");
        return map;
    }

    /** The native core's pending update reaches UpdateManager on the next resume; the dialog follows 1 s later. */
    private static Dialog offer(Activity activity, String type, String url) {
        CoreManager.getInstance2().setPendingUpdateParams(update(type, url));
        CoreManager.getInstance2().activityOnResume(activity);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return ShadowDialog.getLatestDialog();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This polls for up to 400 × 25 ms = 10 s. Each round idles the main looper so progress
        // posted from the download thread is applied.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Checking again after the loop turns a timeout into an assertion failure.
        assertTrue(condition.getAsBoolean());
    }

    private static TextView text(Dialog dialog, int id) {
        return (TextView) dialog.findViewById(id);
    }

    private static void assertInstalls(Activity activity) {
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The content scheme shows the APK was handed over through FileProvider rather than as a
        // file path.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
    }

    @Test
    public void forcedUpdateDownloadsWithProgressInstallsAndExitCancels() throws Exception {
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Dialog dialog = offer(activity, "1", url("/app.apk"));
        TextView update = text(dialog, IdRes.tv_left_btn);
        assertEquals("new levels", text(dialog, IdRes.tv_desc).getText().toString());
        assertEquals("更新", update.getText().toString());
        assertEquals("退出", text(dialog, IdRes.tv_right_btn).getText().toString());
        update.performClick();
        waitFor(() -> "下载完成".contentEquals(update.getText()));
        assertEquals(100, ((ProgressBar) dialog.findViewById(IdRes.tv_bar)).getProgress());
        update.performClick();
        assertInstalls(activity);

        String slow = url("/slow.apk");
        Dialog second = offer(activity, "1", slow);
        TextView button = text(second, IdRes.tv_left_btn);
        ProgressBar bar = (ProgressBar) second.findViewById(IdRes.tv_bar);
        button.performClick();
        // 50 matches the half of APK that /slow.apk sends before stalling.
        waitFor(() -> bar.getProgress() == 50);
        SecurityManager previous = System.getSecurityManager();
        // Exit goes on to end the process. This manager refuses only the exit, turning it into a
        // SecurityException, so the test JVM survives. Every other permission is allowed,
        // including restoring the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            text(second, IdRes.tv_right_btn).performClick();
        } catch (SecurityException expected) {
            // the process exit that follows Exit
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
        // The rest of the body is released only after Exit. The checks below show that the
        // abandoned download stores no path and its progress stays at 50.
        slowRelease.countDown();
        // This gives the download thread wall-clock time to react to the released body before the
        // main looper is idled.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("", PrefUtil.getString("apk", slow, ""));
        assertEquals(50, bar.getProgress());
    }

    @Test
    public void optionalUpdateLaterDismissesInstallDownloadsWithNotificationThenInstalls() throws Exception {
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        String apk = url("/app.apk");
        Dialog later = offer(activity, "2", apk);
        assertEquals("以后再说", text(later, IdRes.tv_right_btn).getText().toString());
        text(later, IdRes.tv_right_btn).performClick();
        assertFalse(later.isShowing());

        Dialog dialog = offer(activity, "2", apk);
        text(dialog, IdRes.tv_left_btn).performClick();
        // An optional update downloads after its dialog closes, and progress is reported through a
        // notification instead.
        assertFalse(dialog.isShowing());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // "android.text" is the notification's text extra, expected to read 100% once the download
        // finishes.
        waitFor(() -> shadowOf(notifications).size() == 1
                && "100%".equals(shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text")));

        // A third offer for the same URL finds the file already downloaded, so the left button
        // offers install.
        Dialog downloaded = offer(activity, "2", apk);
        assertEquals("安装", text(downloaded, IdRes.tv_left_btn).getText().toString());
        text(downloaded, IdRes.tv_left_btn).performClick();
        assertInstalls(activity);
    }

    @Test
    @Config(qualifiers = "w640dp-h280dp-land-mdpi")
    public void hostSkinShowsTheCustomDialogAndDownloadsInIt() throws Exception {
        Activity activity = Robolectric.buildActivity(SkinnedActivity.class).setup().get();
        String apk = url("/app.apk");
        Dialog dialog = offer(activity, "1", apk);
        // These Resources come from SkinnedActivity, so update_style names resolve to the test
        // skin's ids.
        Resources res = activity.getResources();
        String pkg = activity.getPackageName();
        assertEquals("new levels", text(dialog, res.getIdentifier("update_style_txt", "id", pkg)).getText().toString());
        View content = dialog.findViewById(res.getIdentifier("update_style_content", "id", pkg));
        // 300 dp clamped to the 280 px height, less a fifth of it
        assertEquals(224, content.getLayoutParams().height);

        View down = dialog.findViewById(res.getIdentifier("update_style_btn_down", "id", pkg));
        TextView hint = text(dialog, res.getIdentifier("update_style_progress_hit", "id", pkg));
        down.performClick();
        // The download button's tag is set when the download ends, and it holds the same path that
        // PrefUtil stores for the URL.
        waitFor(() -> down.getTag() != null);
        assertEquals("100%", hint.getText().toString());
        assertEquals(PrefUtil.getString("apk", apk, ""), down.getTag());
    }

    @Test
    public void failedDownloadShowsFailureAndRetries() throws Exception {
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Dialog dialog = offer(activity, "1", url("/flaky.apk"));
        TextView button = text(dialog, IdRes.tv_left_btn);
        button.performClick();
        waitFor(() -> "下载失败".contentEquals(button.getText()));
        // After a failure the same button stays clickable and starts the retry.
        assertTrue(button.isClickable());
        button.performClick();
        waitFor(() -> "下载完成".contentEquals(button.getText()));
        // Exactly two requests were made: the failed one and the successful retry.
        assertEquals(2, flakyHits.get());
    }

    @Test
    public void updateHeldBackFromShowingAppearsOnTheRetry() {
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        UpdateManager.getManager().checkUpdate(update("2", url("/app.apk")), activity, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // No dialog appears within the first second. One appears by 4 s, so a held-back offer is
        // retried rather than dropped.
        assertNull(ShadowDialog.getLatestDialog());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
