package com.brilavan.core.common.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.brilavan.core.common.utils.PrefUtil;
import com.brilavan.core.kinetic.common.param.Utils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Test
    public void failedDownloadReportsStateThreeAndRemembersNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Utils.setContext(app);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.apk";
            final List<Integer> states = new ArrayList<>();
            Downloader downloader = Downloader.getInstance(app);
            long id = downloader.enqueue(new Downloader.Request(url).setOverwrite(true));
            downloader.addListener(id, info -> states.add(info.getState()));
            for (int i = 0; i < 100 && !states.contains(DownloadInfo.STATE_FAILED); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(DownloadInfo.STATE_START, (int) states.get(0));
            assertEquals(DownloadInfo.STATE_FAILED, (int) states.get(states.size() - 1));
            assertFalse(states.contains(DownloadInfo.STATE_DONE));
            assertEquals("", PrefUtil.getString("apk", url, ""));
        } finally {
            server.stop(0);
        }
    }
}
