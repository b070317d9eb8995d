package com.brilavan.ad.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ad.vivo.VivoAdapter;
import app.ad.vivo.VivoSdkInitializer;
import app.core.res.R;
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
        // Posted adapter start-up work runs here. Clearing the log afterwards means told() and
        // logged() see only what each test causes.
        idle(0);
        ShadowLog.clear();
    }

    private static void idle(long seconds) {
        // The first call advances the clock. The second runs anything those tasks posted for the
        // current time.
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each id gets its own code "pos"+id and sid "sid"+id, so log checks can pick out one ad by
     * "sid"+id. positionName copies openType.
     */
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

    /**
     * prefix must match the start of a message, which is the call name. contains may match
     * anywhere in the arguments.
     */
    private static boolean toldStartsWith(String prefix, String contains) {
        for (String m : told()) {
            if (m.startsWith(prefix) && m.contains(contains)) return true;
        }
        return false;
    }

    private static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(tag)) {
            if (l.msg.contains(part)) return true;
        }
        return false;
    }

    /**
     * Depth-first search with children taken last to first, so the most recently added matching
     * view is returned.
     */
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

    private static int countTag(View root, String tag) {
        // This counts every match, so duplicated ad views show up, unlike with findTag.
        int n = tag.equals(root.getTag()) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) n += countTag(((ViewGroup) root).getChildAt(i), tag);
        }
        return n;
    }

    private View content() {
        // Searching from the decor view finds ads attached anywhere in the window, not only under
        // the content frame.
        return activity.getWindow().getDecorView();
    }

    @Test
    public void findsTheAdapterFromTheAssetAndInitsTheVivoSdk() {
        // The source is named in lowercase and looked up in uppercase, so adapter lookup must
        // ignore case.
        assertTrue(coordinator.findAdapterByName("VIVO") instanceof VivoAdapter);
        assertTrue(VivoSdkInitializer.getInstance().isInitSuccess());
        AdConfig other = new AdConfig();
        other.parse("{\"appid\":\"x1\",\"name\":\"other\"}");
        // A source whose name matches no adapter is refused.
        assertFalse(coordinator.loadAdSource(other));
    }

    @Test
    public void videoRewardsOnlyWhenWatchedToItsEnd() {
        coordinator.loadAd(item(1, "video", "video"));
        AdParam param = coordinator.findAdParamById(1);
        idle(0);
        assertEquals(AdParam.STATUS_LOADED, param.getCurrentStatus());
        // Status "3" accompanies a successful load. A failed load reports "4", as checked in
        // loadWithoutItsAdapterFailsAndIsRemoved.
        assertTrue(toldStartsWith("status", "\"status\":\"3\""));

        coordinator.refreshAd(item(1, "video", "video"));
        idle(0);
        assertTrue(toldStartsWith("show", "sid1"));
        // Closing after 6 s reports openResult 0. Closing the second video after only 1 s reports
        // openResult -1 with code -17.
        idle(6);
        findTag(content(), "close").performClick();
        idle(0);
        assertTrue(toldStartsWith("openResult 0", "sid1"));
        assertEquals(AdParam.STATUS_CLOSED, param.getCurrentStatus());
        // A closed ad is removed, so its id no longer resolves.
        assertNull(coordinator.findAdParamById(1));

        coordinator.loadAd(item(2, "video", "video"));
        idle(0);
        coordinator.refreshAd(item(2, "video", "video"));
        idle(1);
        findTag(content(), "close").performClick();
        idle(0);
        assertTrue(toldStartsWith("openResult -1", "\"code\":\"-17\""));
    }

    @Test
    public void bannerShowsInTheBannerContainerAndHidesAndShows() {
        coordinator.loadAd(item(3, "banner", "banner"));
        idle(0);
        coordinator.refreshAd(item(3, "banner", "banner"));
        idle(0);
        FrameLayout banner = coordinator.getAdLayout("banner");
        assertTrue(findTag(banner, "ad") != null);
        assertTrue(toldStartsWith("openResult 0", "sid3"));
        int width = banner.getLayoutParams().width;
        coordinator.hideBanner();
        idle(0);
        // Hiding keeps the banner in place but narrows it to 1 px. showBanner restores the width
        // read before hiding.
        assertEquals(1, banner.getLayoutParams().width);
        coordinator.showBanner();
        idle(0);
        assertEquals(width, banner.getLayoutParams().width);
        coordinator.closeAD(item(3, "banner", "banner"));
        idle(0);
        assertNull(findTag(banner, "ad"));
        assertNull(coordinator.findAdParamById(3));
    }

    @Test
    public void plaqueAndPlaqueVideoOpenOverTheActivityAndClose() {
        for (String type : new String[]{"plaque", "plaqueVideo"}) {
            // The id is the type name's length, 6 for plaque and 11 for plaqueVideo, so each pass
            // has its own id and sid.
            int id = type.length();
            coordinator.loadAd(item(id, type, "plaque"));
            idle(0);
            coordinator.refreshAd(item(id, type, "plaque"));
            idle(0);
            assertTrue(toldStartsWith("show", "sid" + id));
            coordinator.closeAD(item(id, type, "plaque"));
            idle(0);
            assertTrue(toldStartsWith("openResult 0", "sid" + id));
            assertNull(coordinator.findAdParamById(id));
        }
    }

    @Test
    public void iconShowsAtItsPlaceAndTheNextLoadsAfterClose() {
        // The appended x and y become the icon container's left and top margins.
        String icon = item(7, "icon", "icon").replace("}", ",\"x\":\"30\",\"y\":\"40\"}");
        coordinator.loadAd(icon);
        idle(0);
        coordinator.refreshAd(icon);
        idle(0);
        View shown = findTag(content(), "ad");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((View) shown.getParent()).getLayoutParams();
        assertEquals(30, lp.leftMargin);
        assertEquals(40, lp.topMargin);
        coordinator.loadAd(item(8, "icon", "icon"));
        idle(0);
        // While one icon is shown, a second stays waiting and loads only after the first is
        // closed.
        assertEquals(AdParam.STATUS_WAITING, coordinator.findAdParamById(8).getCurrentStatus());
        coordinator.closeAD(icon);
        idle(0);
        assertNull(findTag(content(), "ad"));
        assertEquals(AdParam.STATUS_LOADED, coordinator.findAdParamById(8).getCurrentStatus());
    }

    @Test
    public void splashShowsInTheSplashContainerUntilSkipped() {
        coordinator.loadAd(item(9, "splash", "splash"));
        idle(0);
        coordinator.refreshAd(item(9, "splash", "splash"));
        idle(4);
        FrameLayout splash = coordinator.getAdLayout("splash");
        assertTrue(findTag(splash, "ad") != null);
        assertTrue(toldStartsWith("show", "sid9"));
        findTag(splash, "close").performClick();
        idle(0);
        assertEquals(0, splash.getChildCount());
        assertTrue(toldStartsWith("openResult 0", "sid9"));
    }

    @Test
    public void loadWithoutItsAdapterFailsAndIsRemoved() {
        // The agent is swapped for one that no adapter handles.
        coordinator.loadAd(item(10, "video", "video").replace("\"agent\":\"vivo\"", "\"agent\":\"nobody\""));
        idle(0);
        assertTrue(toldStartsWith("loadFail", "not find this platform : nobody"));
        assertTrue(toldStartsWith("status", "\"status\":\"4\""));
        assertNull(coordinator.findAdParamById(10));
    }

    @Test
    public void lifecycleReachesTheAdapterAndItsAgents() {
        String natSplash = item(11, "natSplash", "splash").replace("}", ",\"strategyType\":\"splash\"}");
        coordinator.loadAd(natSplash);
        idle(4);
        coordinator.refreshAd(natSplash);
        idle(0);
        coordinator.activityOnPause(activity);
        assertTrue(logged("DNSDK-ad-vv", "native video pause"));
        coordinator.activityOnResume(activity);
        assertTrue(logged("DNSDK-ad-vv", "native video play"));

        String icon = item(12, "icon", "icon");
        coordinator.loadAd(icon);
        idle(0);
        coordinator.refreshAd(icon);
        idle(0);
        View iconAd = findTag(content(), "ad");
        assertTrue(iconAd.isAttachedToWindow());
        coordinator.activityOnDestroy(activity);
        assertFalse(iconAd.isAttachedToWindow());
        // Destroying the activity drops its entry, which is keyed by its hashCode as a string.
        assertFalse(coordinator.layoutsByActivity.containsKey("" + activity.hashCode()));
    }

    @Test
    public void bidResultsCheckAndTimedOutAds() {
        coordinator.loadAd(item(13, "plaque", "plaque"));
        // true then false must log bidding success, then failure with fail_reason=2. Indexes 0 and
        // 1 rely on setUp having cleared the log.
        coordinator.setAdShown(item(13, "plaque", "plaque"), true);
        coordinator.setAdShown(item(13, "plaque", "plaque"), false);
        List<String> umeng = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("DNSDK-UmengNative")) umeng.add(l.msg);
        assertTrue(umeng.get(0).startsWith("event ad_bidding_succ"));
        assertTrue(umeng.get(1).startsWith("event ad_bidding_fail") && umeng.get(1).contains("fail_reason=2"));

        idle(0);
        // The ecpm given to checkAd is stored on the ad's param.
        coordinator.checkAd(item(13, "plaque", "plaque").replace("}", ",\"ecpm\":\"25\"}"));
        idle(0);
        assertEquals(25, coordinator.findAdParamById(13).getEcpm());

        // After a timed-out clear with status "3", refreshing the same item fails with code -18.
        coordinator.clearTimeOutAd(item(13, "plaque", "plaque").replace("\"status\":\"1\"", "\"status\":\"3\""));
        idle(0);
        coordinator.refreshAd(item(13, "plaque", "plaque").replace("\"status\":\"1\"", "\"status\":\"3\""));
        idle(0);
        assertTrue(toldStartsWith("openResult -1", "\"code\":\"-18\""));
    }

    @Test
    public void nativeLoadIsCachedForItsIdAndHasAdCacheKeepsIt() {
        coordinator.loadAd(item(14, "msg", "msg"));
        idle(4);
        AdParam param = coordinator.findAdParamById(14);
        assertEquals("AD", coordinator.getNativeDataFor(param).getTitle());
        assertTrue(coordinator.hasAdCache(param));
        // This is called twice to show that checking the cache does not consume it. The status
        // stays loaded.
        assertTrue(coordinator.hasAdCache(param));
        assertEquals(AdParam.STATUS_LOADED, param.getCurrentStatus());
    }

    @Test
    public void iconsLoadAgainAfterTheLoadedIconIsClearedOrItsActivityDestroyed() {
        coordinator.loadAd(item(15, "icon", "icon"));
        idle(0);
        // Clearing the loaded icon frees its slot, so icon 16 loads at once, unlike icon 8
        // earlier.
        coordinator.clearTimeOutAd(item(15, "icon", "icon"));
        idle(0);
        coordinator.loadAd(item(16, "icon", "icon"));
        idle(0);
        assertEquals(AdParam.STATUS_LOADED, coordinator.findAdParamById(16).getCurrentStatus());
        coordinator.refreshAd(item(16, "icon", "icon"));
        idle(0);
        // Destroying the activity also frees the icon slot for icon 17.
        coordinator.activityOnDestroy(activity);
        coordinator.loadAd(item(17, "icon", "icon"));
        idle(0);
        assertEquals(AdParam.STATUS_LOADED, coordinator.findAdParamById(17).getCurrentStatus());
    }

    @Test
    public void splashesShowWithALiteralAppLabel() throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
        // With labelRes 0 the label comes from nonLocalizedLabel, so the splash title must show
        // that literal text.
        info.applicationInfo.labelRes = 0;
        info.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(pm).installPackage(info);
        FrameLayout splash = coordinator.getAdLayout("splash");

        coordinator.loadAd(item(18, "splash", "splash"));
        idle(0);
        coordinator.refreshAd(item(18, "splash", "splash"));
        idle(4);
        // Exactly one ad view is expected, so a second splash view in the container fails the
        // test.
        assertEquals(1, countTag(splash, "ad"));

        String natSplash = item(19, "natSplash", "natSplash").replace("}", ",\"strategyType\":\"splash\"}");
        coordinator.loadAd(natSplash);
        idle(4);
        coordinator.refreshAd(natSplash);
        idle(0);
        TextView title = splash.findViewById(R.id.app_name);
        assertNotNull(title);
        assertEquals("Game", title.getText().toString());
    }
}
