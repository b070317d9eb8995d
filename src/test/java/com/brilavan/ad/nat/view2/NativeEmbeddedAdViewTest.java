package com.brilavan.ad.nat.view2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.res.ids.IdRes;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.nat.NativeAdTestBase;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.ShadowADNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 3: the game fetches a loaded ad's data for its position and has it shown over the rects it
 * draws (view_json).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeEmbeddedAdViewTest extends NativeAdTestBase {
    /**
     * One show rect and one click rect, in the item's "view_json". The colour is #AARRGGBB.
     */
    private static final String VIEW_JSON = ",\"view_json\":{\"showRect\":{\"x\":10,\"y\":20,\"w\":200,\"h\":100},"
            + "\"clickRect\":[{\"x\":10,\"y\":130,\"w\":200,\"h\":40,\"color\":\"#FF00AA00\"}]}";

    @Test
    public void gameDrawnAdIsShownOverItsRects() {
        AdParam param = load("msg", "msg", 0, "");
        String position = param.getPositionName();
        // Before the core hands out an item, the position has no native data.
        assertNull(coordinator.getNativeDataByPosition(position));

        ShadowADNative.cachedItem = item(param.getId(), "msg", "msg", 0, AdParam.STATUS_LOADED, VIEW_JSON);
        // The requested 200x140 goes to getADCache, which the shadow ignores.
        NativeData data = coordinator.fetchNativeData(position, 200, 140, 0, 0);
        assertEquals(position, ShadowADNative.askedPosition);
        assertEquals("AD", data.getTitle());
        assertEquals(param.getId(), data.getAdParam().getId());

        ShadowLog.clear();
        assertTrue(coordinator.openNativeAd(data, null));
        // Shown in the "msg" layout, going by the item's type.
        View shown = shownIn("msg");
        assertTrue(shown instanceof NativeEmbeddedAdView);
        // The root bounds the show rect (10,20 200x100) and the click rect (10,130 200x40).
        assertEquals(10, params(shown).leftMargin);
        assertEquals(20, params(shown).topMargin);
        assertEquals(200, params(shown).width);
        // 150 = click rect bottom (130 + 40) minus show rect top 20. Both rects span x 10 to 210,
        // so the width is 200.
        assertEquals(150, params(shown).height);
        assertNotNull(shown.findViewById(IdRes.img_big));
        assertNotNull(shown.findViewById(IdRes.img_logo));
        assertTrue(coreEvents().contains("show "));
        clickAd(shown);
        assertTrue(coreEvents().contains("click "));

        // Clearing the position's cache removes the shown view and sets the param's status to "8",
        // as a close does in the other tests.
        coordinator.clearAdCache(position);
        ShadowLooper.idleMainLooper();
        assertEquals(0, coordinator.getAdLayout("msg").getChildCount());
        assertEquals("8", param.getParam("status"));
    }

    @Test
    public void malformedColourLeavesTheRectsInPlace() {
        AdParam param = load("msg", "msg", 0, "");
        ShadowADNative.cachedItem = item(param.getId(), "msg", "msg", 0, AdParam.STATUS_LOADED,
                VIEW_JSON.replace("#FF00AA00", "#FF00AAZZ"));
        assertTrue(coordinator.openNativeAd(coordinator.fetchNativeData(param.getPositionName(), 200, 140, 0, 0), null));
        // An unparsable colour still leaves the root bounding both rects, 150 high.
        assertEquals(150, params(shownIn("msg")).height);
    }
}
