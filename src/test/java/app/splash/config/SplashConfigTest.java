package app.splash.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.ids.DrawableRes;
import app.res.ids.IdRes;
import app.res.ids.StringRes;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Every test reloads the shared SplashConfig singleton first. A test that changes it must put the
 * value back itself, as healthMessagesStayHiddenWhenDisabled does in its finally block.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashConfigTest {
    private Activity activity;

    @Before
    public void setUp() {
        // The values asserted in loadsTheGameConfigFromAssets come from this load, so a change to
        // the config file changes those expectations.
        SplashConfig.getInstance().loadConfig(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void loadsTheGameConfigFromAssets() {
        SplashConfig config = SplashConfig.getInstance();
        assertEquals(1, config.getOrientation());
        assertTrue(config.isSdkEnabled());
        assertTrue(config.isBcEnabled());
        assertEquals(0, config.getCompanyIndex());
        assertEquals(3, config.getAgeLimit());
        assertEquals("3000", config.getConfigValue("SplashTime"));
    }

    @Test
    public void splashViewShowsHealthBlockAndAgeTip() {
        View view = SplashConfig.getInstance().createSplashViewDefault(activity, false);
        assertTrue(view instanceof FrameLayout);
        ImageView bg = view.findViewById(IdRes.vigame_splash_bg);
        assertEquals(DrawableRes.bg_splash_vigame, shadowOf(bg.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, view.findViewById(IdRes.vigame_splash_lsn).getVisibility());
        LinearLayout tip = view.findViewById(IdRes.vigame_splash_tip);
        ImageView age = (ImageView) tip.getChildAt(0);
        assertEquals(View.VISIBLE, age.getVisibility());
        assertEquals(activity.getString(StringRes.vigame_health_title), ((TextView) tip.getChildAt(1)).getText().toString());

        age.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView content = dialog.findViewById(IdRes.dialog_age_content);
        assertEquals(activity.getString(StringRes.age_limit_tips), content.getText().toString());
        dialog.findViewById(IdRes.dialog_age_confirm).performClick();
        // Dismissal is only checked after queued main-thread work has run.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void healthMessagesStayHiddenWhenDisabled() {
        SplashConfig.getInstance().setHealthMsgEnable(false);
        try {
            View view = SplashConfig.getInstance().createSplashViewDefault(activity, false);
            activity.setContentView(view);
            // This advances 200 ms of main-looper time, so any delayed visibility change on the
            // tip rows has run before they are checked.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            LinearLayout tip = view.findViewById(IdRes.vigame_splash_tip);
            // Children 1 to 3 of the tip row must stay hidden. Child 0, the age icon, is not
            // checked here.
            for (int i = 1; i <= 3; i++) {
                assertEquals(View.GONE, tip.getChildAt(i).getVisibility());
            }
        } finally {
            // The singleton outlives this test, so health messages are switched back on for the
            // tests that follow.
            SplashConfig.getInstance().setHealthMsgEnable(true);
        }
    }

    @Test
    public void setupActivityGoesFullScreen() {
        SplashConfig.getInstance().setupActivity(activity);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // This is the exact system UI visibility bitmask that setupActivity must leave on the
        // decor view. Adding or dropping any flag changes the number.
        assertEquals(5894, activity.getWindow().getDecorView().getSystemUiVisibility());
    }
}
