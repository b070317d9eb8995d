package com.brilavan.ad.nat.view2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.res.ids.IdRes;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.nat.NativeAdTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: a "msg" item is shown by its open type, binds the ad's texts and image, registers its
 * click views with the ad, and closes on its close view.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeMsgViewsTest extends NativeAdTestBase {

    @Test
    public void msgShowsBindsClicksAndCloses() {
        AdParam param = load("msg", "msg", 0, ",\"x\":\"0\",\"y\":\"100\",\"width\":\"400\"");
        View shown = open(param, "msg", ",\"x\":\"0\",\"y\":\"100\",\"width\":\"400\"");
        assertTrue(shown instanceof NativeMsgView);
        assertEquals("AD", ((TextView) shown.findViewById(IdRes.title_text)).getText().toString());
        assertEquals("A placeholder ad", ((TextView) shown.findViewById(IdRes.desc_text)).getText().toString());
        assertEquals("查看详情", ((TextView) shown.findViewById(IdRes.dialog_btn)).getText().toString());
        assertNotNull(shown.findViewById(IdRes.img_big));
        assertNotNull(shown.findViewById(IdRes.img_logo));
        assertTrue(coreEvents().contains("show "));

        clickAd(shown);
        assertTrue(coreEvents().contains("click "));

        shown.findViewById(IdRes.close_view).performClick();
        assertEquals(0, coordinator.getAdLayout("msg").getChildCount());
        assertEquals("8", param.getParam("status"));
    }
}
