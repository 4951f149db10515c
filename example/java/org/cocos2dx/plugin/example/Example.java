/*
 * Drives the plugin's wrappers end to end under Robolectric, the way the engine would: an
 * AppActivity is built, and PlatformWrapper and VoiceWrapper are created on it and fed JSON
 * strings. Work they post to the main looper only runs while settle or waitFor idles that looper.
 * Script callbacks are read back from ShadowLog under the bridge's tag. The upload must finish
 * first, because its callback supplies the file name the download asks for.
 */
package org.cocos2dx.plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.plugin.AppActivity;
import org.cocos2dx.plugin.PlatformWrapper;
import org.cocos2dx.plugin.VoiceWrapper;
import org.cocos2dx.plugin.notification.NotifyService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The engine's part, under Robolectric: opens the game's activity, creates the wrappers with it and
 * calls them with JSON as a game script would, printing what each returns. Not a test: run it with
 * the README's example command, the collector and voice server stand-ins started first.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Defaults to a local server on port 8802 when the voice.server property is not set.
        String voiceServer = System.getProperty("voice.server", "http://127.0.0.1:8802");
        // setup() runs onCreate, so AppActivity has already handled its default intent. That
        // intent has no extraData and no data, so it counts as a plain launch (typeCameFrom 0).
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the shadow application before any wrapper exists, so permission checks made
        // through the app see both as granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        PlatformWrapper platform = new PlatformWrapper(activity);
        print("getDeviceModel", platform.getDeviceModel());
        print("getOSVersion", platform.getOSVersion());
        print("getPackageName", platform.getPackageName());
        print("getAppVersion", platform.getAppVersion());
        print("getConnectionStatus", platform.getConnectionStatus());
        print("getFolderUpdateAssets", platform.getFolderUpdateAssets("update"));
        print("getDownloadSource", platform.getDownloadSource());
        print("isEmulator", platform.isEmulator());

        // Tracker, against the collector stand-in (gsntracker.server).
        print("gsntracker.server", System.getProperty("gsntracker.server"));
        platform.initializeGSNTracker("{\"gsnAppName\":\"example\",\"gsnAppVersion\":\"1.0\","
                + "\"gsnGameVersion\":\"7\",\"locate\":\"vn\"}");
        // Gives the tracker's posted work and the collector's answers time to be handled before
        // the login is sent.
        settle(1500);
        platform.trackLoginGSN("{\"accountId\":\"1001\",\"accountType\":\"zing\","
                + "\"openAccount\":\"o1001\",\"zingName\":\"player\"}");
        settle(1500);
        print("initializeGSNTracker, trackLoginGSN", "sent (the collector prints them)");

        // A local notification due now.
        platform.addNotify("{\"contentText\":\"Your energy is full\",\"contentTitle\":\"Example\","
                + "\"time\":" + System.currentTimeMillis() + ",\"extraData\":\"energy\"}");
        platform.showNotify();
        // Robolectric records services started through the application instead of running them, so
        // the recorded intent is replayed by hand on the next line.
        Intent started = shadowOf(app).getNextStartedService();
        // The JSON's time was read before this point, so it is not later than the service's now;
        // the item is posted and deleted rather than scheduled.
        Robolectric.buildService(NotifyService.class, started).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        print("addNotify + showNotify, notifications shown",
                shadowOf(nm).getAllNotifications().size());

        // Voice: no microphone here, so the recording file is written by hand.
        VoiceWrapper voice = new VoiceWrapper(activity);
        voice.initParamHttpConnect("{\"key1\":\"example-key-1\",\"key2\":\"example-key-2\","
                + "\"downTime\":10000,\"upTime\":10000,\"uploadUrl\":\"" + voiceServer + "/upload\","
                + "\"downloadUrl\":\"" + voiceServer + "/download\",\"gameId\":\"example\","
                + "\"os\":\"android\",\"location\":\"vn\"}");
        print("jsCallGetStorageLocation", voice.jsCallGetStorageLocation());
        try (FileOutputStream out = new FileOutputStream(
                new File(voice.jsCallGetStorageLocation(), "tmp_record"))) {
            out.write("a recorded voice, as bytes".getBytes("UTF-8"));
        }
        voice.jsCallUploadPhp("{\"userid\":\"1001\"}");
        String uploaded = waitForScript("onVoiceUploadDone");
        print("jsCallUploadPhp -> game script", uploaded);
        // Takes the first quoted argument of the callback: onVoiceUploadDone("abc", true) gives
        // abc. A missing callback gives an empty name.
        String name = uploaded == null ? "" : uploaded.replaceAll("^onVoiceUploadDone\\(\"([^\"]*)\".*$", "$1");
        voice.jsCallDownloadFromPhpServer("{\"fileName\":\"" + name + "\",\"playNow\":false}");
        print("jsCallDownloadFromPhpServer -> game script", waitForScript("onVoiceDownloadDone"));
        // File.length() is 0 when the file does not exist, so 0 bytes also means the download
        // saved nothing under that name.
        print("saved file", new File(voice.jsCallGetStorageLocation(), name).length() + " bytes");
    }

    private static void print(String what, Object value) {
        System.out.println("[example] " + what + ": " + value);
    }

    /** Runs the main looper for a while, so posted work and answers are handled. */
    private static void settle(long millis) throws InterruptedException {
        // The condition never holds, so this always waits the full time.
        waitFor(() -> false, millis);
    }

    /**
     * Returns the last log message under the bridge's tag that starts with the function name, or
     * null if none appears within 10 seconds.
     */
    private static String waitForScript(String function) throws InterruptedException {
        String[] line = new String[1];
        waitFor(() -> {
            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge");
            for (ShadowLog.LogItem item : items) {
                if (item.msg.startsWith(function)) line[0] = item.msg;
            }
            return line[0] != null;
        }, 10000);
        return line[0];
    }

    private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the tasks due on the main looper; without it, posted runnables and timers would
            // never run here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
