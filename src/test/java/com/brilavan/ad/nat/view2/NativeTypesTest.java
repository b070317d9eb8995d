package com.brilavan.ad.nat.view2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.nat.NativeAdTestBase;
import com.brilavan.ad.res.R;
import com.vivo.mobilead.unified.nativead.VivoNativeExpressView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 2: yuans at the given rect, the natSplash views with their skip countdown and the app's name,
 * and the native banner and plaque types reaching a view.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTypesTest extends NativeAdTestBase {
    /**
     * A JSON fragment with a leading comma so it can be appended to other params: x=20, y=50,
     * width=200, height=150, which the yuans tests read back from the layout params.
     */
    private static final String RECT = ",\"x\":\"20\",\"y\":\"50\",\"width\":\"200\",\"height\":\"150\"";

    /**
     * Depth-first search that returns the first VivoNativeExpressView in the tree, or null if
     * there is none. The tests use it to reach the ad's "ad" and "close" tagged views.
     */
    private static VivoNativeExpressView express(View view) {
        if (view instanceof VivoNativeExpressView) return (VivoNativeExpressView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                VivoNativeExpressView found = express(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void yuansSitsAtItsRectAndClosesWithTheAd() {
        AdParam param = load("yuans", "msg", 12, RECT);
        // Cleared after the load, so the log holds only output from the open onward.
        ShadowLog.clear();
        View shown = open(param, "yuans", RECT);
        assertTrue(shown instanceof NativeYuansView);
        assertEquals(200, params(shown).width);
        assertEquals(20, params(shown).leftMargin);
        assertEquals(50, params(shown).topMargin);
        VivoNativeExpressView ad = express(shown);
        assertTrue(coreEvents().contains("show "));

        ad.findViewWithTag("ad").performClick();
        assertTrue(coreEvents().contains("click "));
        ad.findViewWithTag("close").performClick();
        // The removal runs on the main looper, so the container can only be checked as empty after
        // idling.
        ShadowLooper.idleMainLooper();
        assertEquals(0, coordinator.getAdLayout("yuans").getChildCount());
        assertNull(ad.getParent());
        assertEquals("8", param.getParam("status"));
    }

    @Test
    public void yuansOpenedAsPlaqueFillsThePlaqueContainer() {
        // Opened at the plaque position, the rect is not applied and the view fills the container.
        AdParam param = load("yuans", "plaque", 12, RECT);
        View shown = open(param, "plaque", RECT);
        assertTrue(shown instanceof NativeYuansView);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params(shown).width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params(shown).height);
        assertTrue(express(shown) != null);
    }

    @Test
    public void yuansBelowTheScreenOrWithoutARectIsRefused() {
        // y=5000 puts the rect below the screen, and the empty string gives no rect at all. Both
        // must end with openResult -1 and nothing added to the layout.
        String below = ",\"x\":\"20\",\"y\":\"5000\",\"width\":\"200\",\"height\":\"150\"";
        for (String rect : new String[]{below, ""}) {
            AdParam param = load("yuans", "msg", 12, rect);
            ShadowLog.clear();
            coordinator.refreshAd(item(param.getId(), "yuans", "msg", 12, AdParam.STATUS_LOADED, rect));
            ShadowLooper.idleMainLooper();
            assertEquals(0, coordinator.getAdLayout("yuans").getChildCount());
            assertTrue(coreEvents().contains("openResult -1"));
        }
    }

    @Test
    public void nativeSplashCountsDownAndCloses() {
        AdParam param = load("natSplash", "splash", 0, "");
        View shown = open(param, "natSplash", "");
        assertTrue(shown instanceof NativeSplashView);
        assertEquals("vigame", text(shown, R.id.app_name));
        // A template ad draws its own texts, so the splash shows its defaults around it.
        assertEquals("猜你喜欢", text(shown, R.id.title_text));
        assertEquals("猜你喜欢", text(shown, R.id.desc_text));
        assertEquals("点击查看", text(shown, R.id.dialog_btn));
        assertTrue(express(shown) != null);

        // After 1.5 s the skip label reads 3s. Three more seconds (4.5 s in all) are enough for
        // the splash to close on its own.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        TextView skip = shown.findViewById(R.id.close_view);
        assertEquals("跳过3s", skip.getText().toString());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, coordinator.getAdLayout("natSplash").getChildCount());
        assertEquals("8", param.getParam("status"));
    }

    @Test
    public void nativeSplashNamesAnAppWhoseLabelIsPlainText() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // With labelRes 0 the name cannot come from a string resource, so it must be taken from
        // nonLocalizedLabel.
        info.labelRes = 0;
        info.nonLocalizedLabel = "Game";
        AdParam param = load("natSplash", "splash", 0, "");
        assertEquals("Game", text(open(param, "natSplash", ""), R.id.app_name));
    }

    @Test
    public void expressSplashCountsDownAndCloses() {
        // strategyType "splash" sends natSplash to the express splash. It is placed in the
        // "splash" layout, not "natSplash", and its skip label uses a separator.
        String splash = ",\"strategyType\":\"splash\"";
        AdParam param = load("natSplash", "splash", 0, splash);
        coordinator.refreshAd(item(param.getId(), "natSplash", "splash", 0, AdParam.STATUS_LOADED, splash));
        View shown = shownIn("splash");
        assertEquals("vigame", text(shown, R.id.app_name));
        assertTrue(express(shown) != null);

        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("跳过|3s", text(shown, R.id.close_view));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, coordinator.getAdLayout("splash").getChildCount());
        assertEquals("8", param.getParam("status"));
    }

    @Test
    public void nativeBannerAndPlaqueReachTheirViews() {
        AdParam banner = load("natBanner", "banner", 1, "");
        assertTrue(open(banner, "banner", "") instanceof MixNativeBannerView);
        // The banner is closed through closeAD with STATUS_SHOWING rather than by a click, unlike
        // the plaque below.
        coordinator.closeAD(item(banner.getId(), "natBanner", "banner", 1, AdParam.STATUS_SHOWING, ""));
        ShadowLooper.idleMainLooper();
        assertEquals(0, coordinator.getAdLayout("banner").getChildCount());
        assertEquals("8", banner.getParam("status"));

        AdParam plaque = load("natPlaque", "plaque", 16, "");
        View shown = open(plaque, "plaque", "");
        assertTrue(shown instanceof PlaqueAdView);
        closeView(shown).performClick();
        assertEquals(0, coordinator.getAdLayout("plaque").getChildCount());
        assertEquals("8", plaque.getParam("status"));
    }
}
