package com.brilavan.ad.nat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.ids.DrawableRes;
import app.sdk.core.CoreManager;
import com.brilavan.ad.common.ADManager;
import com.brilavan.ad.common.AdConfig;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.common.AdSdkCoordinator;
import com.qq.e.base.IBase;
import com.qq.e.base.IInApp;
import com.sun.net.httpserver.HttpServer;
import com.vivo.ad.nativead.NativeResponse;
import com.vivo.mobilead.unified.base.view.VivoNativeAdContainer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Boots the ads as the game does (adapter from the asset, vivo SDK stand-in), serves the ad image
 * from a local server, and plays the native core: it loads and opens ad-source items by JSON.
 */
@Config(shadows = {ShadowGifViewUtils.class, ShadowADNative.class},
        instrumentedPackages = {"pl.droidsonroids.gif", "com.brilavan.core.kinetic.jni"})
public abstract class NativeAdTestBase {
    /** The game's activity, with the host's markers. */
    public static class GameActivity extends Activity implements IBase, IInApp {
    }

    // Static and only ever increased, so every load in the JVM gets a fresh id and findAdParamById
    // cannot match an earlier test's item.
    private static int nextId = 100;
    private HttpServer server;
    /** When set, the ad image is served only once it counts down. */
    protected volatile CountDownLatch imageHeld;
    protected GameActivity activity;
    protected AdSdkCoordinator coordinator;

    @Before
    public void boot() throws Exception {
        // A 320x200 solid-colour PNG, encoded once per test and served as the ad image.
        Bitmap picture = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ad.png", exchange -> {
            // Blocks the server's handler thread until the latch counts down. An interrupt skips
            // the wait and the image is still served.
            if (imageHeld != null) try {
                imageHeld.await();
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        NativeResponse.imageUrl = url("/ad.png");
        NativeResponse.materialMode = 1;
        ShadowADNative.cachedItem = "";

        Application app = RuntimeEnvironment.getApplication();
        CoreManager.getInstance2().applicationAttachBaseContext(app, app);
        // The ad manager attaches after the core, and the activity is set before the ad source
        // loads.
        ADManager.getInstance().applicationAttachBaseContext(app, app);
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        CoreManager.getInstance2().setActivity(activity);
        coordinator = AdSdkCoordinator.getSharedInstance();
        AdConfig source = new AdConfig();
        source.parse("{\"appid\":\"105500\",\"name\":\"vivo\"}");
        coordinator.loadAdSource(source);
        // Runs the SDK start posted while loading the source. Clearing the log then leaves each
        // test only its own lines.
        ShadowLooper.idleMainLooper();
        ShadowLog.clear();
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** An ad-source item as the native core sends it; extra is more JSON members, each led by a comma. */
    protected static String item(int id, String type, String openType, int subStyle, int status, String extra) {
        // Every value is sent as a JSON string. Code, sid and position name are derived from the
        // id (id 100 gives "c100", "s100", "pos100").
        return "{\"id\":\"" + id + "\",\"agent\":\"vivo\",\"type\":\"" + type + "\",\"openType\":\"" + openType
                + "\",\"code\":\"c" + id + "\",\"sid\":\"s" + id + "\",\"subStyle\":\"" + subStyle + "\",\"status\":\""
                + status + "\",\"positionName\":\"pos" + id + "\",\"xdelay\":\"0\"" + extra + "}";
    }

    /** Loads an item and waits out the agents' first-load delay; returns the stored param. */
    protected AdParam load(String type, String openType, int subStyle, String extra) {
        int id = nextId++;
        // Loaded as waiting; the 4 s of looper time lets the agents' first-load delay pass.
        coordinator.loadAd(item(id, type, openType, subStyle, AdParam.STATUS_WAITING, extra));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        AdParam param = coordinator.findAdParamById(id);
        assertNotNull(param);
        return param;
    }

    /** Opens a loaded item by its JSON (as loaded, status 3) and waits until its view is in the position's container. */
    protected View open(AdParam param, String position, String extra) {
        // The same item is sent again with status loaded. The extra members are repeated because
        // the open reads its rect from this JSON.
        coordinator.refreshAd(item(param.getId(), param.getType(), param.getOpenType(), param.getSubStyleRaw(),
                AdParam.STATUS_LOADED, extra));
        return shownIn(position);
    }

    protected View shownIn(final String position) {
        // The image loads off the main thread, so this polls in real time rather than only idling.
        waitFor(() -> coordinator.getAdLayout(position).getChildCount() > 0);
        ShadowLooper.idleMainLooper();
        return coordinator.getAdLayout(position).getChildAt(0);
    }

    protected static void waitFor(Callable<Boolean> condition) {
        try {
            // Up to 200 × 25 ms = 5 s. An exception from the condition fails the test as an
            // AssertionError.
            for (int i = 0; i < 200; i++) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) return;
                Thread.sleep(25);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** The container the SDK registered the shown ad in. */
    protected static VivoNativeAdContainer adContainer(View view) {
        // Depth first; returns the first container found, or null when the tree has none.
        if (view instanceof VivoNativeAdContainer) return (VivoNativeAdContainer) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                VivoNativeAdContainer found = adContainer(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view the SDK took as the ad's click view. */
    protected static void clickAd(View shown) {
        VivoNativeAdContainer container = adContainer(shown);
        assertNotNull("registered with the ad", container);
        // Prefers the container's own listener, else the first direct child with one. Deeper
        // children are not searched.
        if (container.hasOnClickListeners()) {
            container.performClick();
            ShadowLooper.idleMainLooper();
            return;
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).hasOnClickListeners()) {
                container.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no click view registered");
    }

    /** The view showing the close art, searched depth first. */
    protected static View closeView(View view) {
        // Matched by the resource the drawable was created from, so the close art is found
        // whatever view class holds it.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == DrawableRes.native_close) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = closeView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the native core was told, as "event info" lines. */
    protected static String coreEvents() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DNSDK-ADManagerNative")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    protected static FrameLayout.LayoutParams params(View view) {
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    static {
        // Marks INFO on the core's tag as loggable, so the lines coreEvents reads are kept.
        ShadowLog.setLoggable("DNSDK-ADManagerNative", Log.INFO);
    }
}
