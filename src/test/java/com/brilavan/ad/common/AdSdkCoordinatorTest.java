package com.brilavan.ad.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.ad.vivo.VivoAdapter;
import app.ad.vivo.VivoSdkInitializer;
import app.sdk.core.CoreManager;

import com.qq.e.base.IBase;
import com.qq.e.base.IInApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad area as the native core drives it: adapter discovery, load/open/close by JSON items, the
 * lifecycle, and the bidding and check calls. The vivo SDK is the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkCoordinatorTest {
    /** The host game's activity: IBase makes it CoreManager's activity, IInApp gives it banners. */
    public static class GameActivity extends Activity implements IBase, IInApp {
    }

    private AdSdkCoordinator coordinator;
    private Activity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        CoreManager.getInstance2().applicationAttachBaseContext(app, app);
        ADManager.getInstance().applicationAttachBaseContext(app, app);
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        CoreManager.getInstance2().activityOnCreate(activity);
        coordinator = AdSdkCoordinator.getSharedInstance();
        AdConfig source = new AdConfig();
        source.parse("{\"appid\":\"media01\",\"name\":\"vivo\"}");
        coordinator.loadAdSource(source);
        idle(0);
        ShadowLog.clear();
    }

    private static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    private static String item(int id, String type, String openType) {
        return "{\"id\":\"" + id + "\",\"agent\":\"vivo\",\"type\":\"" + type + "\",\"openType\":\"" + openType
                + "\",\"code\":\"pos" + id + "\",\"sid\":\"sid" + id + "\",\"status\":\"1\",\"positionName\":\"" + openType + "\"}";
    }

    /** What the native core was told, from the ADManagerNative stand-in's log. */
    private static List<String> told() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DNSDK-ADManagerNative")) {
            out.add(item.msg);
        }
        return out;
    }

    private static boolean toldStartsWith(String prefix, String contains) {
        for (String m : told()) {
            if (m.startsWith(prefix) && m.contains(contains)) return true;
        }
        return false;
    }

    private View findTag(View root, String tag) {
        if (tag.equals(root.getTag())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View v = findTag(g.getChildAt(i), tag);
                if (v != null) return v;
            }
        }
        return null;
    }

    private View content() {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void findsTheAdapterFromTheAssetAndInitsTheVivoSdk() {
        assertTrue(coordinator.findAdapterByName("VIVO") instanceof VivoAdapter);
        assertTrue(VivoSdkInitializer.getInstance().isInitSuccess());
        AdConfig other = new AdConfig();
        other.parse("{\"appid\":\"x1\",\"name\":\"other\"}");
        assertFalse(coordinator.loadAdSource(other));
    }

    @Test
    public void videoRewardsOnlyWhenWatchedToItsEnd() {
        coordinator.loadAd(item(1, "video", "video"));
        AdParam param = coordinator.findAdParamById(1);
        idle(0);
        assertEquals(AdParam.STATUS_LOADED, param.getCurrentStatus());
        assertTrue(toldStartsWith("status", "\"status\":\"3\""));

        coordinator.refreshAd(item(1, "video", "video"));
        idle(0);
        assertTrue(toldStartsWith("show", "sid1"));
        idle(6);
        findTag(content(), "close").performClick();
        idle(0);
        assertTrue(toldStartsWith("openResult 0", "sid1"));
        assertEquals(AdParam.STATUS_CLOSED, param.getCurrentStatus());
        assertNull(coordinator.findAdParamById(1));

        coordinator.loadAd(item(2, "video", "video"));
        idle(0);
        coordinator.refreshAd(item(2, "video", "video"));
        idle(1);
        findTag(content(), "close").performClick();
        idle(0);
        assertTrue(toldStartsWith("openResult -1", "\"code\":\"-17\""));
    }
}
