package app.ad.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.core.res.R;
import app.sdk.core.CoreManager;

import com.brilavan.ad.common.ADManager;
import com.brilavan.ad.common.AdConfig;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.common.AdSdkCoordinator;
import com.qq.e.base.IBase;
import com.qq.e.base.IInApp;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The vivo agents as the coordinator drives them through VivoAdapter and AdManager. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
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
    }

    private static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    private static String item(int id, String type) {
        return "{\"id\":\"" + id + "\",\"agent\":\"vivo\",\"type\":\"" + type + "\",\"openType\":\"" + type
                + "\",\"code\":\"pos" + id + "\",\"sid\":\"sid" + id + "\",\"status\":\"1\",\"positionName\":\"" + type + "\"}";
    }

    private static int countTag(View root, String tag) {
        int n = tag.equals(root.getTag()) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) n += countTag(((ViewGroup) root).getChildAt(i), tag);
        }
        return n;
    }

    @Test
    public void iconsLoadAgainAfterTheLoadedIconIsClearedOrItsActivityDestroyed() {
        coordinator.loadAd(item(2, "icon"));
        idle(0);
        coordinator.clearTimeOutAd(item(2, "icon"));
        idle(0);
        coordinator.loadAd(item(3, "icon"));
        idle(0);
        assertEquals(AdParam.STATUS_LOADED, coordinator.findAdParamById(3).getCurrentStatus());
        coordinator.refreshAd(item(3, "icon"));
        idle(0);
        coordinator.activityOnDestroy(activity);
        coordinator.loadAd(item(4, "icon"));
        idle(0);
        assertEquals(AdParam.STATUS_LOADED, coordinator.findAdParamById(4).getCurrentStatus());
    }

    @Test
    public void splashesShowWithALiteralAppLabel() throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
        info.applicationInfo.labelRes = 0;
        info.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(pm).installPackage(info);
        FrameLayout splash = coordinator.getAdLayout("splash");

        coordinator.loadAd(item(5, "splash"));
        idle(0);
        coordinator.refreshAd(item(5, "splash"));
        idle(4);
        assertEquals(1, countTag(splash, "ad"));

        String natSplash = item(6, "natSplash").replace("}", ",\"strategyType\":\"splash\"}");
        coordinator.loadAd(natSplash);
        idle(4);
        coordinator.refreshAd(natSplash);
        idle(0);
        TextView title = splash.findViewById(R.id.app_name);
        assertNotNull(title);
        assertEquals("Game", title.getText().toString());
    }
}
