package com.brilavan.ad.nat.view2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.ids.IdRes;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.nat.NativeAdTestBase;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 1: a "msg" item is shown by its open type and sub-style, binds the ad's texts, image and
 * logo, registers its click views with the ad, and closes on its close view. The screen is a
 * phone's (1080x2340, xxhdpi).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class NativeMsgViewsTest extends NativeAdTestBase {
    /**
     * A 300x200 rect at (10,100), used by every showClickClose without its own rect.
     */
    private static final String RECT = ",\"x\":\"10\",\"y\":\"100\",\"width\":\"300\",\"height\":\"200\"";
    /** A msg dialog as a game places it on that screen. */
    private static final String DIALOG = ",\"x\":\"90\",\"y\":\"300\",\"width\":\"900\",\"height\":\"900\"";

    /** What a test checks on the shown view before it is clicked and closed. */
    private interface Check {
        void on(View shown);
    }

    /** Opens one msg item and checks the shared part: its view, logo, click and close. */
    private void showClickClose(String openType, int subStyle, String position, Class<?> viewClass, Check check) {
        showClickClose(openType, subStyle, position, viewClass, RECT, check);
    }

    private void showClickClose(String openType, int subStyle, String position, Class<?> viewClass, String rect, Check check) {
        // Loaded and opened with the same rect members.
        AdParam param = load("msg", openType, subStyle, rect);
        ShadowLog.clear();
        View shown = open(param, position, rect);
        assertTrue(viewClass.getSimpleName() + " for " + subStyle, viewClass.isInstance(shown));
        assertNotNull(shown.findViewById(IdRes.img_logo));
        assertTrue(coreEvents().contains("show "));
        check.on(shown);
        clickAd(shown);
        assertTrue(coreEvents().contains("click "));
        // Each layout must have a close view found by its art, or this throws. The close must
        // empty the position and set status "8".
        closeView(shown).performClick();
        assertEquals(0, coordinator.getAdLayout(position).getChildCount());
        assertEquals("8", param.getParam("status"));
    }

    /** Once laid out, the texts have a size and the close view lies inside the ad. */
    private static void assertFits(View shown, int... textIds) {
        // One second of looper time for layout and posted work before sizes are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int id : textIds) {
            assertTrue(shown.getResources().getResourceEntryName(id), ((TextView) shown.findViewById(id)).getTextSize() > 0);
        }
        View close = closeView(shown);
        int[] ad = new int[2];
        int[] at = new int[2];
        shown.getLocationInWindow(ad);
        close.getLocationInWindow(at);
        // The close view must lie wholly within the ad's bounds in window coordinates.
        assertTrue("close inside the ad", at[0] >= ad[0] && at[1] >= ad[1]
                && at[0] + close.getWidth() <= ad[0] + shown.getWidth() && at[1] + close.getHeight() <= ad[1] + shown.getHeight());
    }

    @Test
    public void msgShowsEachSubStyle() {
        // Sub-styles 0 to 6 all open as NativeMsgView on the dialog rect.
        for (int subStyle = 0; subStyle <= 6; subStyle++) {
            final int style = subStyle;
            showClickClose("msg", subStyle, "msg", NativeMsgView.class, DIALOG, shown -> {
                // Only sub-styles 0 and 3 wait for the gif_image drawable before sizes are
                // checked.
                if (style == 0 || style == 3) {
                    // the border art that Glide loads over the box
                    waitFor(() -> ((ImageView) shown.findViewById(IdRes.gif_image)).getDrawable() != null);
                }
                assertFits(shown, IdRes.title_text, IdRes.desc_text, IdRes.dialog_btn);
                assertEquals("AD", text(shown, IdRes.title_text));
                assertEquals("A placeholder ad", text(shown, IdRes.desc_text));
                assertEquals("查看详情", text(shown, IdRes.dialog_btn));
                assertNotNull(shown.findViewById(IdRes.img_big));
            });
        }
    }

    @Test
    public void iconSitsAtItsRectAndNeedsOne() {
        showClickClose("icon", 0, "icon", NativeIconView.class, shown -> {
            assertEquals(10, params(shown).leftMargin);
            assertEquals(100, params(shown).topMargin);
            assertEquals(300, params(shown).width);
            // the media box inside takes the icon's width and 6:5 of it in height
            assertEquals(300, params(shown.findViewById(IdRes.fl_mediaViewContainer)).width);
            // 300 × 6 / 5 = 360, taller than the icon's own 200.
            assertEquals(360, params(shown.findViewById(IdRes.fl_mediaViewContainer)).height);
            assertEquals(200, params(shown).height);
        });
        // without its rect the icon is refused
        AdParam bare = load("msg", "icon", 0, "");
        ShadowLog.clear();
        coordinator.refreshAd(item(bare.getId(), "msg", "icon", 0, AdParam.STATUS_LOADED, ""));
        assertEquals(0, coordinator.getAdLayout("icon").getChildCount());
        assertTrue(coreEvents().contains("openResult -1"));
    }

    @Test
    public void bannersBySubStyle() {
        // Sub-style 5 has a layout of its own. 0, 1, 2 and 4 share the mix banner, where 4's
        // button is mix_tv_btn1.
        showClickClose("banner", 5, "banner", NewYearBannerView.class, shown -> {
            assertEquals("AD", text(shown, IdRes.title_text));
            assertEquals("查看详情", text(shown, IdRes.dialog_btn));
            assertNotNull(shown.findViewById(IdRes.img_big));
        });
        for (int subStyle : new int[]{0, 1, 2, 4}) {
            showClickClose("banner", subStyle, "banner", MixNativeBannerView.class, shown -> {
                assertFits(shown, IdRes.mix_tv_tittle, IdRes.mix_tv_desc, subStyle == 4 ? IdRes.mix_tv_btn1 : IdRes.dialog_btn);
                assertEquals("AD", text(shown, IdRes.mix_tv_tittle));
                assertEquals("A placeholder ad", text(shown, IdRes.mix_tv_desc));
                assertEquals("查看详情", text(shown, subStyle == 4 ? IdRes.mix_tv_btn1 : IdRes.dialog_btn));
            });
        }

        // The GIF banner (80dp high, 6 times as wide) leaves the phone's full-width banner container
        // as it is, widens a narrower fixed one and gives that width back on close.
        ViewGroup banner = coordinator.getAdLayout("banner");
        // MATCH_PARENT is negative, which the width < 0 check below relies on.
        for (int width : new int[]{ViewGroup.LayoutParams.MATCH_PARENT, 300}) {
            // Set before the open, so the GIF banner sees this container width.
            banner.getLayoutParams().width = width;
            AdParam gif = load("msg", "banner", 7, "");
            open(gif, "banner", "");
            assertTrue(banner.getChildAt(0) instanceof NativeGifBannerView);
            // 80dp at xxhdpi is 240 px, so a fixed container is widened to 6 × 240 = 1440. A
            // MATCH_PARENT one is left as it is.
            assertEquals(width < 0 ? width : 6 * 240, banner.getLayoutParams().width);
            coordinator.closeAD(item(gif.getId(), "msg", "banner", 7, AdParam.STATUS_SHOWING, ""));
            assertEquals(0, banner.getChildCount());
            // The close restores the width the container had before the open.
            assertEquals(width, banner.getLayoutParams().width);
        }
    }

    @Test
    public void plaquesBySubStyle() {
        // Sub-style 16 opens as PlaqueAdView, whose button text breaks over two lines.
        showClickClose("plaque", 16, "plaque", PlaqueAdView.class, shown -> {
            assertEquals("AD", text(shown, IdRes.title_text));
            assertEquals("A placeholder ad", text(shown, IdRes.desc_text));
            assertEquals("查看\n详情", text(shown, IdRes.dialog_btn));
        });
        // Every plaque layout, 19-21 and unknown ones falling back to 3.
        for (int subStyle : new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 19, 30}) {
            showClickClose("plaque", subStyle, "plaque", NativePlaqueView.class, shown -> {
                assertEquals("查看详情", text(shown, IdRes.dialog_btn));
                assertNotNull(shown.findViewById(IdRes.img_big));
            });
        }
    }
}
