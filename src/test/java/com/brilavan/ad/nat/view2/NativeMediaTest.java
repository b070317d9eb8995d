package com.brilavan.ad.nat.view2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import app.res.ids.IdRes;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.nat.NativeAdTestBase;
import com.brilavan.core.common.picture.ImageLoader;
import com.vivo.ad.nativead.NativeResponse;
import com.vivo.mobilead.unified.base.view.NativeVideoView;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 4: the ad's video media view in place of its image, its close and release, an image the
 * loader cannot fetch, and an ad closed before its image came.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeMediaTest extends NativeAdTestBase {
    /**
     * No height: this rect only places the view.
     */
    private static final String RECT = ",\"x\":\"10\",\"y\":\"100\",\"width\":\"300\"";

    @Test
    public void videoAdShowsItsMediaViewAndReleasesOnClose() {
        NativeResponse.materialMode = 4;
        AdParam param = load("msg", "msg", 2, RECT);
        View shown = open(param, "msg", RECT);
        ViewGroup media = shown.findViewById(IdRes.fl_mediaViewContainer);
        View video = null;
        for (int i = 0; i < media.getChildCount(); i++) {
            if (media.getChildAt(i) instanceof NativeVideoView) video = media.getChildAt(i);
        }
        assertNotNull(video);
        assertNull(shown.findViewById(IdRes.img_big));
        assertNotNull(adContainer(shown));

        // Closed with status showing. The view goes, the param's native data is dropped and its
        // status becomes "8".
        coordinator.closeAD(item(param.getId(), "msg", "msg", 2, AdParam.STATUS_SHOWING, RECT));
        ShadowLooper.idleMainLooper();
        assertEquals(0, coordinator.getAdLayout("msg").getChildCount());
        assertNull(coordinator.getNativeDataFor(param));
        assertEquals("8", param.getParam("status"));
    }

    @Test
    public void unloadableImageFailsTheOpen() throws Exception {
        int closedPort;
        // The socket is closed right away, so nothing listens on this port and the image fetch is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        NativeResponse.imageUrl = "http://127.0.0.1:" + closedPort + "/ad.png";
        AdParam param = load("msg", "msg", 2, RECT);
        ShadowLog.clear();
        coordinator.refreshAd(item(param.getId(), "msg", "msg", 2, AdParam.STATUS_LOADED, RECT));
        // The refusal comes off the main thread, so the test polls for "openResult -1"; no view
        // may be left behind.
        waitFor(() -> coreEvents().contains("openResult -1"));
        assertEquals(0, coordinator.getAdLayout("msg").getChildCount());
    }

    @Test
    public void adClosedWhileItsImageLoadsStaysClosed() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Once with an image that arrives and once with one that fails; neither may bring the
        // closed ad back.
        for (String image : new String[]{url("/ad.png"), "http://127.0.0.1:" + closedPort + "/ad.png"}) {
            NativeResponse.imageUrl = image;
            AdParam param = load("msg", "msg", 2, RECT);
            // Set before the open, so the close lands while the image request is still held.
            imageHeld = new CountDownLatch(1);
            coordinator.refreshAd(item(param.getId(), "msg", "msg", 2, AdParam.STATUS_LOADED, RECT));
            coordinator.closeAD(item(param.getId(), "msg", "msg", 2, AdParam.STATUS_SHOWING, RECT));
            // joins the view's load, so it is answered along with the closed view
            AtomicBoolean answered = new AtomicBoolean();
            ImageLoader.instance().loadBitmap(activity, image, new ImageLoader.ImageLoadListener() {
                @Override
                public void onBitmap(String url, Bitmap bitmap) {
                    answered.set(true);
                }

                @Override
                public void onError(String url, String message) {
                    answered.set(true);
                }
            });
            // Releases the image only after the close; the listener's answer shows the view's load
            // has finished too.
            imageHeld.countDown();
            waitFor(answered::get);
            assertEquals(0, coordinator.getAdLayout("msg").getChildCount());
        }
    }
}
