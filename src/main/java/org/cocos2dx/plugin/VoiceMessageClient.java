/*
 * Sends and fetches voice recordings over HTTP, signs each request with HMAC-SHA256 and reports
 * the outcome to a CustomMediaRecorder. The public download and upload methods post their work to
 * the main looper. There, the private methods build an AsyncHttpClient request and return results
 * through recorder.onDownloadDone or onUploadDone. Uploads read the recording, zlib-compress it
 * into tmp_record.zip beside it and post that file with a two-key hash. Downloads send a hash of
 * the file name and inflate the reply into the target folder. An upload call and its response
 * callbacks share the fields isUploading, lastFileUp and fileNameServer.
 */
package org.cocos2dx.plugin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMessageClient {
    /**
     * Name returned by the server for the last upload. It is reset to "" before each request, so
     * the failure callbacks report an empty name unless a reply was parsed.
     */
    private String fileNameServer;
    /**
     * Set just before an upload request is posted and cleared in each upload callback below.
     * uploadVoiceHttp and the wrapper read it to turn away overlapping sends.
     */
    private boolean isUploading;
    public static final String HMAC_SHA256  = "HmacSHA256";
    /**
     * AsyncHttpClient.setTimeout takes milliseconds, so both defaults are 10 seconds until the
     * setters change them.
     */
    public static final int MAX_TIME_UPLOAD = 10000;
    public static final int MAX_TIME_DOWNLOAD = 10000;
    private int upTimeout = MAX_TIME_UPLOAD;
    private int downTimeout = MAX_TIME_DOWNLOAD;
    /**
     * Path of the compressed temporary upload file. The response callbacks read it to delete that
     * file.
     */
    private String lastFileUp;

    public VoiceMessageClient() {
        isUploading = false;
    }

    public void setUploadTimeout(int time) {
        upTimeout = time;
    }
    public void setDownloadTimeout(int time) {
        downTimeout = time;
    }


    /**
     * Runs on the main thread through downloadVoiceHttp. The request carries the file name and its
     * hash under key, and the reply is zlib-compressed audio written to path/fileName. On success,
     * recorder.onDownloadDone gets the full path, needPlay and true. The failure paths shown
     * report "", false, false.
     */
    private void doClientDownloadVoice(final String url, final String path, final String fileName, String key,
                                       final CustomMediaRecorder recorder, final boolean needPlay, String gameId, String os, String location) {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(downTimeout);
        final long startTime = System.currentTimeMillis();
        // The hash covers only the file name, and the 32-byte HMAC is sent as 64 hex characters.
        byte[] hashResult = calculateDownloadHash(fileName, key);
        String hashString = toHex(hashResult);

        RequestParams params = new RequestParams();
        params.put("name", fileName);
        params.put("hash_key", hashString);
        params.put("gameId", gameId);
        params.put("os", os);
        params.put("location", location);


        // BinaryHttpResponseHandler sends replies with any other content type to onFailure.
        String[] allowedContentType = new String[] { "application/octet-stream", "text/html" };

        BinaryHttpResponseHandler binHandler = new BinaryHttpResponseHandler(allowedContentType) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                String fullName = path + File.separator + fileName;
                File downFile = new File(fullName);

                try {
                    // Canonical paths resolve ".." and links, so a name such as "../x" that would
                    // land outside path is refused before anything is written.
                    if (!isInsideFolder(new File(path + File.separator), downFile)) {
                        recorder.onDownloadDone("", false, false);
                        Log.d("Plugin Voice Message", "download failed: invalid file name");
                        return;
                    }
                    // Reverses the zlibDeflate applied before upload.
                    byte[] voiceData = CustomCompress.zlibInflate(binaryData);
                    // The finally closes the stream even when write throws. The IOException then
                    // reaches the catch below and reports failure.
                    FileOutputStream output = new FileOutputStream(downFile);
                    try {
                        output.write(voiceData);
                    } finally {
                        output.close();
                    }
                    final long endTime = System.currentTimeMillis();
                    final long dur = endTime - startTime;
                    Log.d("Plugin Voice Message", "download time(ms): " + dur);
                    recorder.onDownloadDone(fullName, needPlay, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    recorder.onDownloadDone("", false, false);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                recorder.onDownloadDone("", false, false);
                Log.d("Plugin Voice Message", "download failed: " + error.getMessage());
            }
        };

        try {
            client.get(url, params, binHandler);
        } catch (Exception e ){
            e.printStackTrace();
        }

    }

    /**
     * Returns at once. The request is built on the main looper whatever thread calls in, and the
     * result arrives through recorder.onDownloadDone.
     */
    public void downloadVoiceHttp(final String url, final String path, final String fileName, final String key,
                                  final CustomMediaRecorder recorder, final boolean needPlay, final String gameId,
                                  final String os, final String location) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                doClientDownloadVoice(url, path, fileName, key, recorder, needPlay, gameId, os, location);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Runs on the main thread through uploadVoiceHttp. It reads the whole recording, builds JSON
     * with user_id, os and location, compresses and hashes the data, writes it to tmp_record.zip
     * and posts that file as the multipart field userfile. If the read or the temp-file write
     * fails, recorder.onUploadDone gets "" and false and nothing is sent.
     */
    private void doClientUploadHttp(final String url, final String fullName, final String userid,
                                    final String key1, final String key2, final CustomMediaRecorder recorder,
                                    final String gameId, final String os, final String location) {

        RequestParams params = new RequestParams();
        File upFile = new File(fullName);

        long fileSize = upFile.length();
        byte[] byteFile = new byte[(int)fileSize];
        try {
            FileInputStream fis = new FileInputStream(upFile);
            try {
                fis.read(byteFile);
            } finally {
                fis.close();
            }

        } catch (Exception e1) {
            e1.printStackTrace();
            recorder.onUploadDone("", false);
            return;
        }

        try {
            //create json data
            JSONObject jsonData = new JSONObject();

            try {
                jsonData.put("user_id", userid);
                jsonData.put("os", os);
                jsonData.put("location", location);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // The hash covers the compressed bytes, which are the same bytes written to the temp
            // file and sent.
            byte[] comData = CustomCompress.zlibDeflate(byteFile);

            // The JSON string, not the raw userid, goes into the second hash stage and into the
            // user_id field below. Both therefore use the same jsonData.toString().
            byte[] hashResult = calculateUploadHash(comData, jsonData.toString(),
                    key1, key2);

            // Fixed name in the recording's own folder, so each upload overwrites the previous
            // temp file.
            lastFileUp = upFile.getParent() + File.separator + "tmp_record.zip";
            File tmpFile = new File(lastFileUp);
            try {
                FileOutputStream fos = new FileOutputStream(tmpFile);
                try {
                    fos.write(comData);
                } finally {
                    fos.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                recorder.onUploadDone("", false);
                return;

            }

            fileNameServer = "";
            // A null hash ends the call here, before isUploading is set, so no request is posted.
            if (hashResult == null) return;
            final String hashKey = toHex(hashResult);

            params.put("userfile", tmpFile);
            params.put("user_id", jsonData.toString());
            params.put("hash_key", hashKey);
            params.put("gameId", gameId);

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        final long startTime = System.currentTimeMillis();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(upTimeout);
        // Set before the post so that uploadVoiceHttp refuses new sends while this request is
        // pending.
        isUploading = true;


        JsonHttpResponseHandler jsonHandler = new JsonHttpResponseHandler () {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final long endTime = System.currentTimeMillis();
                final long dur = endTime - startTime;
                // The flag is cleared and the temp file deleted before the reply is parsed, so the
                // next upload can start even if parsing fails.
                isUploading = false;
                File f = new File(lastFileUp);
                f.delete();
                Log.d("Plugin Voice Message", "upload file recording statuscode : " + statusCode + " " + response.toString());
                try {
                    // The server's JSON reply must contain "name". Without it the upload is reported
                    // as failed.
                    fileNameServer = response.getString("name");
                    Log.d("Plugin Voice Message", "upload time: " + dur);
                    recorder.onUploadDone(fileNameServer, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    recorder.onUploadDone(fileNameServer, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                File f = new File(lastFileUp);
                f.delete();
                isUploading = false;
                recorder.onUploadDone(fileNameServer, false);
                final long endTime = System.currentTimeMillis();
                final long dur = endTime - startTime;

                Log.d("Plugin Voice Message", "Failure: time - " + dur + " message: " + error.getMessage());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage, Throwable error) {
                File f = new File(lastFileUp);
                f.delete();
                isUploading = false;
                recorder.onUploadDone(fileNameServer, false);
                final long endTime = System.currentTimeMillis();
                final long dur = endTime - startTime;
                Log.d("Plugin Voice Message", "Failure: " + dur + " message: " + errorMessage);
            }
        };

        try {
            client.post(url, params, jsonHandler);
        } catch (Exception e ){
            e.printStackTrace();
        }
    }


    /**
     * Does nothing while an earlier upload is still marked in flight. The mark is checked again
     * when the posted request runs, so a second call made before the first request starts sends
     * nothing.
     */
    public void uploadVoiceHttp(final String url, final String fullName, final String userid,
                                final String key1, final String key2, final CustomMediaRecorder recorder,
                                final String gameId, final String os, final String location) {
        if (!isUploading) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isUploading)
                        doClientUploadHttp(url, fullName, userid, key1, key2, recorder, gameId, os, location);
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    public boolean checkIsUploading() {
        return isUploading;
    }

    /**
     * Two stages of HMAC-SHA256. key1 signs the data bytes, then key2 signs the hex of that result
     * followed by the userid text. For example, the second input is 64 hex characters followed by
     * the JSON string passed in. Returns null if the algorithm or a key is rejected.
     */
    private byte[] calculateUploadHash(byte[] byteFile, String userid,
                                       String key1, String key2) {
        byte[] result = null;
        try {
            Key sk = new SecretKeySpec(key1.getBytes(), HMAC_SHA256);
            Mac mac = Mac.getInstance(sk.getAlgorithm());
            mac.init(sk);
            byte[] hmac = mac.doFinal(byteFile);

            Key sk1 = new SecretKeySpec(key2.getBytes(), HMAC_SHA256);
            Mac mac1 = Mac.getInstance(sk1.getAlgorithm());
            mac1.init(sk1);
            String tmp = toHex(hmac) + userid;
            result = mac1.doFinal(tmp.getBytes());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null if the algorithm or the key is rejected.
     */
    private byte[] calculateDownloadHash(String fileName, String key) {
        byte[] result = null;
        try {
            Key sk = new SecretKeySpec(key.getBytes(), HMAC_SHA256);
            Mac mac = Mac.getInstance(sk.getAlgorithm());
            mac.init(sk);
            result = mac.doFinal(fileName.getBytes());


        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Appending the separator stops a sibling such as /a/voice2 from passing as inside /a/voice.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Two lowercase hex digits per byte, with negative bytes printed unsigned: 0x0a gives "0a" and
     * -1 gives "ff", so a 32-byte HMAC becomes 64 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte bb : bytes) result.append(String.format("%02x", bb));
        return result.toString();
    }

}
