package com.brilavan.core.common.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilavan.core.common.utils.HashUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void serve() throws Exception {
        // 40x20 so the width and height checks cannot pass with the sides swapped.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the OS pick a free port; the URL reads it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            // Counts requests, so the test can tell whether the second load went to the network.
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Bitmap load(Context context, String url) throws InterruptedException {
        final Bitmap[] result = new Bitmap[1];
        final String[] error = new String[1];
        ImageLoader.instance().loadBitmap(context, url, new ImageLoader.ImageLoadListener() {
            @Override
            public void onBitmap(String u, Bitmap bitmap) {
                result[0] = bitmap;
            }

            @Override
            public void onError(String u, String msg) {
                error[0] = msg;
            }
        });
        // Polls for up to 200 × 25 ms = 5 s, idling the main looper each time so a result posted
        // there is delivered.
        for (int i = 0; i < 200 && result[0] == null && error[0] == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(null, error[0]);
        return result[0];
    }

    @Test
    public void downloadsCachesAndReadsBackFromDisk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";

        Bitmap first = load(context, url);
        assertNotNull(first);
        assertEquals(40, first.getWidth());
        // The cached file sits in the app's VigameBitmaps dir, named by HashUtil.hash of the URL.
        File stored = new File(context.getDir("VigameBitmaps", Context.MODE_PRIVATE), HashUtil.hash(url));
        assertTrue(stored.exists());

        Bitmap second = load(context, url);
        assertEquals(20, second.getHeight());
        assertEquals("the second load reads the stored file", 1, hits.get());
    }
}
