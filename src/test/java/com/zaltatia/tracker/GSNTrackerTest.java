/*
 * Checks GSNTracker's requests against the TestCollector rule, which records each request as hits
 * and actions and answers with c.reply; gsntracker.server points the tracker at it. init() mimics
 * a game launch on a fresh activity, and launch() adds sendTracking. await takes the running total
 * of requests expected so far. idleFor advances the main looper's clock, which drives the alive
 * timer.
 */
package com.zaltatia.tracker;

import static com.zaltatia.tracker.TestCollector.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GSNTrackerTest {
    @Rule
    public final TestCollector c = new TestCollector();

    // A launch of the game: a fresh activity, as the engine starts it.
    private static void init() {
        GSNTracker.initTracker(Robolectric.buildActivity(Activity.class).setup().get());
        GSNTracker.setAppInfo("game_vn", "1.0");
    }

    private static void launch() {
        init();
        GSNTracker.sendTracking();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void installRepeatsUntilAcknowledgedThenActive() throws Exception {
        // Result 0 leaves the install unacknowledged, so the next launch sends INSTALL again. Only
        // after a Result 1 reply does a launch send ACTIVE, carrying the partner id set before it.
        c.reply = "{\"Result\":0}";
        launch();
        await(1);
        c.reply = "{\"Result\":1}";
        launch();
        await(2);
        init();
        GSNTracker.setPartnerID("FB");
        GSNTracker.sendTracking();
        await(3);
        assertEquals(asList("INSTALL", "INSTALL", "ACTIVE"), c.actions());
        assertTrue(c.last("ACTIVE").startsWith(
                "/TrackClickInstall/log_directclient.php?partnerid=FB&appname=game_vn&appOS=Android&"));
    }

    @Test
    public void noResultOrFailedRequestLeavesInstallPending() throws Exception {
        c.reply = "{\"Message\":\"ok\"}";
        launch();
        await(1);
        String server = System.getProperty("gsntracker.server");
        int closed;
        // Binds a free port and closes it at once, so the next launch's connection to it is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("gsntracker.server", "http://127.0.0.1:" + closed);
        launch();
        await(2);
        // Restored so that the third launch, and later tests, reach the collector; that launch
        // still sends INSTALL because neither earlier reply acknowledged it.
        System.setProperty("gsntracker.server", server);
        launch();
        await(3);
        assertEquals(asList("INSTALL", "INSTALL"), c.actions());
    }

    @Test
    public void activeGameSendsNewNameAndVersion() throws Exception {
        init();
        GSNTracker.activeGame("game_th", "2.0");
        await(1);
        assertTrue(c.last("ACTIVE").contains("&appname=game_th&appOS=Android&appVersion=2.0&"));
    }

    @Test
    public void loginStartsAliveAtInterval() throws Exception {
        init();
        GSNTracker.setTimeAliveInterval(5000);
        GSNTracker.login("42", "zing", null, "bob lee");
        await(1);
        // At 4900 ms after login no ALIVE is due yet; 100 ms more reaches the 5000 ms interval,
        // and the first ALIVE is sent.
        idleFor(4900);
        await(1);
        idleFor(100);
        await(2);
        idleFor(5000);
        await(3);
        // Disabling stops the timer, so the next 5000 ms add no request.
        GSNTracker.setEnableAlive(false);
        idleFor(5000);
        await(3);
        assertEquals(asList("LOGIN", "ALIVE", "ALIVE"), c.actions());
        // A null open account is sent as an empty string inside the URL-encoded account JSON.
        assertTrue(c.last("LOGIN").contains("&accountinfo=" + URLEncoder.encode(
                "{\"AccountID\":\"42\",\"AccountType\":\"zing\",\"OpenAccount\":\"\",\"ZingName\":\"bob lee\"}", "utf-8")));
        assertTrue(URLDecoder.decode(c.last("ALIVE"), "utf-8").contains("&ZingName=bob lee&ZingID=42&"));
    }

    @Test
    public void sourceReachesListenerAndIsCachedUntilAcknowledged() throws Exception {
        List<String> heard = new ArrayList<>();
        init();
        GSNTracker.setListener(heard::add);
        c.reply = "{\"Result\":0}";
        GSNTracker.install("facebook");
        await(1);
        // Each unacknowledged launch resends INSTALL, followed by the cached facebook SOURCE.
        launch();
        await(3);
        c.reply = "{\"Result\":1}";
        launch();
        await(5);
        init();
        GSNTracker.setListener(heard::add);
        GSNTracker.sendTracking();
        // After the acknowledging reply, the launch sends ACTIVE; google still reaches the
        // listener, but no new SOURCE is sent.
        GSNTracker.install("google");
        await(6);
        assertEquals(asList("facebook", "google"), heard);
        assertEquals(asList("SOURCE", "INSTALL", "SOURCE", "INSTALL", "SOURCE", "ACTIVE"), c.actions());
        assertTrue(c.last("SOURCE").contains("&sourceinfo=" + URLEncoder.encode("{\"Source\":\"facebook\"}", "utf-8") + "&"));
    }

    @Test
    public void debugLogsOnlyWhileEnabled() throws Exception {
        init();
        // Dropped: logging is still off, so only "disk full" is sent.
        GSNTracker.logUpdateError("no space");
        GSNTracker.setEnableLog(true);
        GSNTracker.logUpdateError("disk full");
        await(1);
        GSNTracker.setEnableLog(false);
        GSNTracker.logImageLoadFail("a.png");
        await(1);
        assertEquals(asList("UPDATE_ERROR"), c.actions());
        assertTrue(c.hits.get(0).startsWith("/TrackClickInstall/log_direct_debug.php?"));
        // The message is form-encoded, with a space becoming +.
        assertTrue(c.hits.get(0).contains("&ErrorMessage=disk+full&"));
    }

    @Test
    public void clearCacheActsOnlyInTestMode() throws Exception {
        launch();
        GSNTracker.install("fb");
        await(2);
        // Ignored outside test mode, so this launch sends ACTIVE and the repeated source sends
        // nothing.
        GSNTracker.clearCache();
        launch();
        GSNTracker.install("fb");
        await(3);
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_TEST);
        // In LOCAL_TEST mode the cache is cleared, so INSTALL and SOURCE are sent again.
        GSNTracker.clearCache();
        launch();
        GSNTracker.install("fb");
        await(5);
        assertEquals(asList("INSTALL", "SOURCE", "ACTIVE", "INSTALL", "SOURCE"), c.actions());
    }
}
