package com.brilavan.tj;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.tj.dnstatistics.SdkInfo;
import com.brilavan.tj.dnstatistics.network.NtpClock;
import com.brilavan.tj.dnstatistics.network.PreferenceStore;
import com.brilavan.tj.dnstatistics.session.InitTimeHolder;
import com.brilavan.tj.dnstatistics.storage.DatabaseHelper;
import com.brilavan.tj.dnstatistics.storage.EventStore;
import com.brilavan.tj.dnstatistics.tracking.BlackListManager;
import com.brilavan.tj.dnstatistics.tracking.CommonFieldsBuilder;
import com.brilavan.tj.dnstatistics.tracking.EventTracker;
import com.brilavan.tj.dnstatistics.tracking.GameStateTracker;
import com.brilavan.tj.dnstatistics.tracking.ReportTimer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * A fresh statistics module for each test: singletons dropped, settings pointed at a local HTTP
 * server (report, backup, blacklist) and a local NTP responder on 127.0.0.1:123 (the time server
 * names map there through src/test/resources/hosts).
 */
class StatsTestSupport {
    /**
     * One hour, in milliseconds.
     */
    static final long NTP_OFFSET = 3600_000L;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, String> answers = new ConcurrentHashMap<>();
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    final LinkedBlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
    final AtomicInteger ntpRequests = new AtomicInteger();
    /** Replies with stratum 0 (rejected by the client) to this many requests first. */
    final AtomicInteger badNtpReplies = new AtomicInteger();
    /** What the NTP responder adds to this machine's clock. */
    long ntpOffset = NTP_OFFSET;
    final CountDownLatch ntpGate = new CountDownLatch(1);
    boolean holdNtp;
    private HttpServer server;
    private DatagramSocket ntp;

    void start() throws Exception {
        // Clears what the previous test left in the singletons before any setting is written.
        resetModule();
        Utils.setContext(app);
        // Fixed device and user ids, so the common fields are the same in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid-1");
        PrefsUtil.putString("_DN_STATISTICS_UMZID", "zid-1");
        // Port 0 takes any free port; url() reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            // POST bodies arrive gzipped; for GET only the query is kept.
            String text = "POST".equals(exchange.getRequestMethod())
                    ? new String(readAll(new GZIPInputStream(new ByteArrayInputStream(body))), "UTF-8")
                    : exchange.getRequestURI().getQuery();
            requests.add(new String[]{path, text});
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            // Paths without a set answer report success.
            byte[] answer = answers.getOrDefault(path, "{\"errCode\":\"200\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        PrefsUtil.putString("mmkv_bd_url", url("/report"));
        PrefsUtil.putString("mmkv_bd_ip", url("/backup"));
        PrefsUtil.putString("sdk_kafka_black_url", url("/black"));
        // The blacklist answers an empty object unless a test sets a config.
        answers.put("/black", "{}");
        ntp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 123));
        Thread t = new Thread(this::serveNtp, "ntp-responder");
        t.setDaemon(true);
        t.start();
    }

    /** Lets a running upload finish first, so that no send outlives this test's settings. */
    void stop() throws Exception {
        // Releases a responder still held by holdNtp, so its thread can see the socket close.
        ntpGate.countDown();
        ReportTimer.getInstance().stopTimer();
        // The pause gives a send begun just before stopTimer time to set dataStatus, which settle
        // then waits on.
        Thread.sleep(100);
        settle();
        if (ntp != null) ntp.close();
        if (server != null) server.stop(0);
    }

    /** Waits for a running upload to finish. */
    static void settle() {
        await(() -> EventStore.getInstance().dataStatus == 0);
    }

    int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The next request to the path (query for GET, unzipped body for POST), null after 10 s. */
    String next(String path) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        String[] r;
        // Requests to other paths are taken off the queue and lost. Once the 10 s are over, poll
        // gets a zero or negative wait and returns null at once.
        while ((r = requests.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (r[0].equals(path)) return r[1];
        }
        return null;
    }

    /** TJManager.init as SdkEntry runs it, then waits for the clock sync. */
    void initSynced() {
        TJManager.getInstance().init(app);
        await(() -> NtpClock.getInstance().synced);
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Checks every 20 ms and fails with "timed out" after 10 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Stored rows as {event_key, event_values}, read through the store's own connection. */
    List<String[]> rows() {
        List<String[]> out = new ArrayList<>();
        SQLiteDatabase db;
        try {
            Field f = EventStore.class.getDeclaredField("dbHelper");
            f.setAccessible(true);
            db = ((DatabaseHelper) f.get(EventStore.getInstance())).getWritableDatabase();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Ordered by id, so insertion order.
        Cursor c = db.rawQuery("SELECT event_key,event_values FROM dn_statistics ORDER BY id", null);
        while (c.moveToNext()) out.add(new String[]{c.getString(0), c.getString(1)});
        c.close();
        return out;
    }

    JSONObject row(String key) throws Exception {
        for (String[] r : rows()) {
            if (r[0].equals(key)) return new JSONObject(r[1]);
        }
        // Null when no row has the key.
        return null;
    }

    /** Drops the module's singletons and static state, as a new process would start. */
    static void resetModule() throws Exception {
        Class<?>[] singletons = {TJManager.class, EventTracker.class, EventStore.class, PreferenceStore.class,
                NtpClock.class, BlackListManager.class, ReportTimer.class, GameStateTracker.class, SdkInfo.class,
                InitTimeHolder.class, CommonFieldsBuilder.class};
        for (Class<?> c : singletons) {
            // Stops the old timer before its instance is dropped, so it cannot keep firing into
            // the next test.
            if (c == ReportTimer.class) ReportTimer.getInstance().stopTimer();
            setStatic(c, "instance", null);
        }
        // These statics sit outside the instances and would otherwise carry over between tests.
        setStatic(GameStateTracker.class, "levelId", "");
        setStatic(GameStateTracker.class, "coinToken", "");
        setStatic(GameStateTracker.class, "diamondToken", "");
        setStatic(GameStateTracker.class, "powerToken", "");
        setStatic(GameStateTracker.class, "activities", null);
        // Together with activities set to null, makes the next lookup run again.
        setStatic(GameStateTracker.class, "activitiesChecked", false);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private void serveNtp() {
        // 48 bytes is the size of an NTP packet without extensions.
        byte[] buf = new byte[48];
        while (!ntp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ntp.receive(p);
                ntpRequests.incrementAndGet();
                if (holdNtp) ntpGate.await();
                byte[] reply = new byte[48];
                reply[0] = 0x24; // leap 0, version 4, mode 4 (server)
                // Stratum 0 for the first badNtpReplies requests, then 2. The counter keeps
                // falling below zero, which still reads as "not bad".
                reply[1] = (byte) (badNtpReplies.getAndDecrement() > 0 ? 0 : 2);
                // Copies the client's transmit time (bytes 40–47) into the originate field
                // (24–31), which the client compares to match this reply to its request.
                System.arraycopy(buf, 40, reply, 24, 8);
                long now = System.currentTimeMillis() + ntpOffset;
                writeNtpTime(reply, 32, now);
                // Receive and transmit times are the same instant, so the server adds no delay.
                writeNtpTime(reply, 40, now);
                ntp.send(new DatagramPacket(reply, 48, InetAddress.getByName("127.0.0.1"), p.getPort()));
            } catch (Exception e) {
                // Any error, including the socket being closed by stop(), ends the responder.
                return;
            }
        }
    }

    private static void writeNtpTime(byte[] b, int off, long ms) {
        // 2,208,988,800 s separate the NTP epoch (1900) from the Unix epoch (1970).
        long sec = ms / 1000 + 2208988800L;
        // Fraction in units of 1/2^32 s, e.g. 500 ms gives 0x80000000.
        long frac = (ms % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            // Big-endian, as NTP requires.
            b[off + i] = (byte) (sec >> (24 - 8 * i));
            b[off + 4 + i] = (byte) (frac >> (24 - 8 * i));
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return out.toByteArray();
    }
}
