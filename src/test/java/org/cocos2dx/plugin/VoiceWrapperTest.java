/*
 * Tests VoiceWrapper's recording, upload, download, playback and cleanup against a local HTTP
 * server whose two handlers check HMAC-SHA256 signatures made with key1 and key2 from the config
 * string. Results handed back to the game are read from log entries under the
 * Cocos2dxJavascriptJavaBridge tag. awaitEval polls for them while idling the main looper, since
 * upload and download answers do not arrive at once. playable writes a voice file into the
 * wrapper's storage folder and registers it with ShadowMediaPlayer. The create listener collects
 * every player's shadow so tests can check its state.
 */
package org.cocos2dx.plugin;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceWrapperTest {
    private static final byte[] VOICE = "recorded voice".getBytes(UTF_8);
    private HttpServer server;
    private AppActivity activity;
    private VoiceWrapper voice;
    private String config;
    /**
     * Filled by the create listener in creation order, so players.get(0) is the first player made
     * in a test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Counts every request reaching /up, whatever its outcome.
     */
    private final AtomicInteger uploads = new AtomicInteger();

    /** An activity with no external storage: getExternalFilesDir answers null. */
    public static class NoExternalStorageActivity extends Activity {
        @Override
        public File getExternalFilesDir(String type) {
            return null;
        }
    }

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/up", ex -> {
            uploads.incrementAndGet();
            // ISO_8859_1 maps each byte to one char, so the binary deflated payload can be found
            // inside the body as a substring.
            String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
            byte[] sent = CustomCompress.zlibDeflate(VOICE);
            String userId = "{\"user_id\":\"u1\",\"os\":\"android\",\"location\":\"vn\"}";
            // The request is accepted only if the body holds the zlib-deflated recording and a
            // key2 signature over the hex key1 signature of those bytes followed by the user JSON.
            boolean ok = body.contains(new String(sent, ISO_8859_1))
                    && body.contains(sign("k2", (sign("k1", sent) + userId).getBytes(UTF_8)));
            reply(ex, ok ? 200 : 403, "application/json", ok ? "{\"name\":\"srv1\"}" : "{\"error\":\"hash\"}");
        });
        server.createContext("/down", ex -> {
            // The query is decoded before matching, so a name such as ../x is seen as written.
            String query = URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8");
            Matcher m = Pattern.compile("name=([^&]*)").matcher(query);
            String name = m.find() ? m.group(1) : "";
            // The name nope stands for an unknown file. Any other name needs hash_key equal to its
            // key1 signature, and then gets the deflated recording back.
            if (name.equals("nope")) reply(ex, 404, "application/json", "{}");
            else if (!query.contains("hash_key=" + sign("k1", name.getBytes(UTF_8)))) reply(ex, 403, "application/json", "{}");
            else reply(ex, 200, "application/octet-stream", CustomCompress.zlibDeflate(VOICE));
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Single quotes are accepted by the org.json parser. refusedUploadIsReported replaces k1
        // in this string to break the signatures.
        config = "{'key1':'k1','key2':'k2','downTime':5000,'upTime':5000,'uploadUrl':'" + url + "/up',"
                + "'downloadUrl':'" + url + "/down','gameId':'g','os':'android','location':'vn'}";
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        voice = new VoiceWrapper(activity);
        voice.initParamHttpConnect(config);
        // Registered after the wrapper is built, so only players created later in the test are
        // collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void recordingNeedsPermissionsAndDurationAndStops() throws Exception {
        // Without permissions the call returns 4 and asks for them with VoicePermissionCode.
        assertEquals(4, voice.callStartRecording("{'duration':1000}"));
        assertEquals(VoiceWrapper.VoicePermissionCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        // With permissions granted, but with no duration and before jsCallPrepareAudioSetting, the
        // call returns 5.
        assertEquals(5, voice.callStartRecording("{}"));
        voice.jsCallPrepareAudioSetting();
        assertEquals(0, voice.callStartRecording("{'duration':1000}"));
        // A second start while the first recording runs returns 1.
        assertEquals(1, voice.callStartRecording("{'duration':1000}"));
        // Idling 2 s passes the 1000 ms duration and ends the first recording, so a new start
        // succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, voice.callStartRecording("{'duration':60000}"));
        voice.jsCallStopAudioRecording("{'isSend':false,'addInfo':''}");
        // isSend false uploads nothing. tmp_record is then written and registered so that playing
        // the last voice can succeed.
        playable("tmp_record");
        assertEquals(0, voice.jsCallPlayLastStoredVoice());
    }

    @Test
    public void requestExplainsFirstWhenRationaleIsDue() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        // With a rationale due, requestPermission returns true and shows a dialog first. Nothing
        // is requested until the dialog's positive button is pressed.
        assertTrue(voice.requestPermission());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VoiceWrapper.VoicePermissionCode, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void stopWithSendUploadsSignedRecordingAndReportsServerName() throws Exception {
        // The recording file is put in place by hand, since no recording runs in this test.
        playable("tmp_record");
        voice.jsCallStopAudioRecording("{'isSend':true,'addInfo':'u1'}");
        // srv1 is the name the /up handler returns for a valid signature.
        assertEquals("onVoiceUploadDone(\"srv1\", true)", awaitEval("onVoiceUploadDone"));
    }

    @Test
    public void refusedUploadIsReported() throws Exception {
        // With k1 replaced, both signatures are wrong, so /up answers 403 and the callback gets an
        // empty name and false.
        voice.initParamHttpConnect(config.replace("'k1'", "'bad'"));
        playable("tmp_record");
        voice.jsCallUploadPhp("{'userid':'u1'}");
        assertEquals("onVoiceUploadDone(\"\", false)", awaitEval("onVoiceUploadDone"));
    }

    @Test
    public void secondUploadAskedBeforeTheFirstStartsIsNotSent() throws Exception {
        playable("tmp_record");
        voice.jsCallUploadPhp("{'userid':'u1'}");
        // Asked right after the first upload, before that one starts, so only one upload may reach
        // the server.
        voice.jsCallUploadPhp("{'userid':'u1'}");
        assertEquals("onVoiceUploadDone(\"srv1\", true)", awaitEval("onVoiceUploadDone"));
        // Idles for about 500 ms more so that a late second upload would have time to be counted.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, uploads.get());
    }

    @Test
    public void withoutStorageFolderCallsFailInsteadOfCrashing() {
        // getExternalFilesDir returns null here, so the wrapper has no storage folder even with
        // permissions granted.
        Activity noStorage = Robolectric.buildActivity(NoExternalStorageActivity.class).setup().get();
        shadowOf(noStorage).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        VoiceWrapper v = new VoiceWrapper(noStorage);
        v.initParamHttpConnect(config);
        // Each call below must return its failure value or do nothing rather than throw, and no
        // request may reach /up.
        assertEquals(-1, v.callStartRecording("{'duration':1000}"));
        v.jsCallPrepareAudioSetting();
        v.jsCallStopAudioRecording("{'isSend':true,'addInfo':'u1'}");
        v.jsCallUploadPhp("{'userid':'u1'}");
        v.jsCallDownloadFromPhpServer("{'fileName':'v1','playNow':true}");
        assertEquals(-1, v.jsCallPlayVoiceByName("{'fileName':'a'}"));
        assertEquals(-1, v.jsCallDeleteFileBefore("{'dateDelete':2000}"));
        assertEquals("", v.jsCallGetStorageLocation());
        // Runs any posted work before checking that nothing was uploaded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, uploads.get());
    }

    @Test
    public void downloadIsInflatedSavedPlayedAndReported() throws Exception {
        String full = voice.jsCallGetStorageLocation() + File.separator + "v1";
        // The target path is registered before downloading, so playNow can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(full), new MediaInfo(1000, 0));
        assertEquals("onVoiceDownloadDone(" + JSONObject.quote(full) + ", true)", download("v1"));
        // The saved file holds the inflated bytes, which equal the original recording.
        assertArrayEquals(VOICE, Files.readAllBytes(new File(full).toPath()));
        assertEquals(State.STARTED, players.get(0).getState());
        // The downloaded file becomes the last stored voice.
        assertEquals(0, voice.jsCallPlayLastStoredVoice());
    }

    @Test
    public void downloadOfUnknownOrEscapingNameFails() throws Exception {
        // nope gets a 404 from the server.
        assertEquals("onVoiceDownloadDone(\"\", false)", download("nope"));
        // The server would serve ../x under a valid k1 hash, so this failure and the absent file
        // rest on the wrapper rejecting a name that leaves its folder.
        assertEquals("onVoiceDownloadDone(\"\", false)", download("../x"));
        assertFalse(new File(voice.jsCallGetStorageLocation(), "../x").exists());
    }

    @Test
    public void playByNameAndLastAndStop() throws Exception {
        // Nothing has been played or downloaded yet, so there is no last voice and the call
        // returns -1. A name with no file also gives -1.
        assertEquals(-1, voice.jsCallPlayLastStoredVoice());
        assertEquals(-1, voice.jsCallPlayVoiceByName("{'fileName':'a'}"));
        playable("a");
        assertEquals(0, voice.jsCallPlayVoiceByName("{'fileName':'a'}"));
        assertEquals(State.STARTED, players.get(0).getState());
        voice.jsCallStopAudioPlay();
        // Stopping releases the player, which the shadow reports as END.
        assertEquals(State.END, players.get(0).getState());
    }

    @Test
    public void deleteRemovesFilesModifiedBeforeDate() throws Exception {
        File old = playable("old");
        File recent = playable("recent");
        // The times are set in ms as 1000 s and 3000 s, so dateDelete 2000 is read in seconds and
        // falls between them, and only old is removed.
        old.setLastModified(1000 * 1000L);
        recent.setLastModified(3000 * 1000L);
        assertEquals(1, voice.jsCallDeleteFileBefore("{'dateDelete':2000}"));
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    /**
     * Writes the recording bytes under name in the storage folder and registers a 1000 ms media
     * entry with no preparation delay, so ShadowMediaPlayer can prepare and play the path.
     */
    private File playable(String name) throws IOException {
        File file = new File(voice.jsCallGetStorageLocation(), name);
        Files.write(file.toPath(), VOICE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(1000, 0));
        return file;
    }

    private String download(String name) throws InterruptedException {
        // Clears earlier log entries so a previous onVoiceDownloadDone cannot be returned.
        ShadowLog.clear();
        voice.jsCallDownloadFromPhpServer("{'fileName':'" + name + "','playNow':true}");
        return awaitEval("onVoiceDownloadDone");
    }

    /**
     * Polls up to 500 times, 20 ms apart, for about 10 s in all. Each round idles the main looper
     * so posted results run, then returns the first bridge log message that starts with prefix.
     */
    private static String awaitEval(String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
                if (item.msg.startsWith(prefix)) return item.msg;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + prefix);
    }

    private static void reply(HttpExchange ex, int status, String type, Object body) throws IOException {
        // The body comes either as a String, sent as UTF-8, or as raw bytes, and its exact length
        // goes into the header.
        byte[] bytes = body instanceof String ? ((String) body).getBytes(UTF_8) : (byte[]) body;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Returns the HMAC-SHA256 of data under key as lowercase hex, two digits per byte. Checked
     * exceptions are rethrown unchecked so the handlers need no try blocks.
     */
    private static String sign(String key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
