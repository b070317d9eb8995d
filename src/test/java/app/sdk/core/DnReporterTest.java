package app.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilavan.core.common.log.Logger;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DnReporterTest {
    public static class StartActivity extends android.app.Activity implements com.qq.e.base.IStart {
    }

    private static String umengLog() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DNSDK-UmengNative")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void eventsAndLaunchStagesReachUmeng() {
        Logger.getInstance().setEnabled(true);
        DnReporter.reportEvent("sdk_test_event");
        DnReporter.reportLaunchStage(1);
        CoreManager.getInstance2().activityOnCreate(Robolectric.buildActivity(StartActivity.class).get());
        String log = umengLog();
        assertTrue(log.contains("event sdk_test_event {sdk_test_event=sdk_test_event}"));
        assertTrue(log.contains("event sdk_application_create"));
        assertTrue(log.contains("event app_start_show"));
        assertTrue(log.contains("event sdk_start_activity_create"));
    }

    @Test
    public void agreementConfigIsFetchedElseEmpty() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/agreement", exchange -> {
            byte[] body = "{\"agree\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            BlockingQueue<String> answers = new ArrayBlockingQueue<>(2);
            DnReporter.requestAgreementConfig(base + "/agreement", answers::add);
            assertEquals("{\"agree\":1}", answers.poll(10, TimeUnit.SECONDS));
            DnReporter.requestAgreementConfig(base + "/missing", answers::add);
            assertEquals("", answers.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
