package com.zaltatia.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLog;

/**
 * A collector on 127.0.0.1 for the tracker tests, run as a JUnit rule around each test: notes each
 * request, answers with reply.
 */
public class TestCollector extends ExternalResource {
    public final List<String> hits = new ArrayList<>();
    public volatile String reply = "{\"Result\":1}";
    private HttpServer server;

    @Override
    protected void before() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            synchronized (hits) {
                hits.add(x.getRequestURI().getPath() + "?" + x.getRequestURI().getRawQuery());
            }
            byte[] b = reply.getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        System.setProperty("gsntracker.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    protected void after() {
        server.stop(0);
        System.clearProperty("gsntracker.server");
    }

    /** Runs the main looper until n answers have reached the tracker and 300 ms pass with no more. */
    public static void await(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000, quiet = Long.MAX_VALUE;
        while (System.currentTimeMillis() < Math.min(end, quiet)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (quiet == Long.MAX_VALUE && answers() >= n) quiet = System.currentTimeMillis() + 300;
            Thread.sleep(5);
        }
        if (answers() != n) throw new AssertionError(n + " answers expected, got " + answers());
    }

    static long answers() {
        return ShadowLog.getLogsForTag(GSNTracker.SDK_VERSION).stream()
                .filter(l -> l.msg.startsWith("onResponseService")).count();
    }

    /** The actiontype of each request so far, in order. */
    public List<String> actions() {
        List<String> a = new ArrayList<>();
        synchronized (hits) {
            for (String h : hits) a.add(h.replaceAll(".*actiontype=([A-Z_]*).*", "$1"));
        }
        return a;
    }

    /** The last request of that action. */
    public String last(String action) {
        synchronized (hits) {
            for (int i = hits.size() - 1; i >= 0; i--)
                if (hits.get(i).contains("actiontype=" + action + "&")) return hits.get(i);
        }
        return null;
    }
}
