package org.cocos2dx.plugin;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * Records voice messages into "tmp_record" in the storage folder, plays recordings and downloads
 * stored there, and hands upload and download results to the game script.
 */
public class CustomMediaRecorder {
    private static final String TAG = "Plugin Voice Message";
    private static final String RECORD_NAME = "tmp_record";

    private final String storageFolder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Prepared for the next recording, or recording while isRecording. */
    private MediaRecorder recorder;
    private boolean isRecording;
    private MediaPlayer player;
    /** Full path of the last recording or download, null when there is none yet. */
    private String lastStoredVoice;

    /** Ends a recording that reaches its maximum duration. */
    private final Runnable stopAtMaxDuration = new Runnable() {
        @Override
        public void run() {
            stopAudioRecording();
        }
    };

    public CustomMediaRecorder(String storageFolder) {
        this.storageFolder = storageFolder;
    }

    public String getStorageLocation() {
        return storageFolder;
    }

    public String getFullFileName(String name) {
        return storageFolder + File.separator + name;
    }

    /**
     * Sets up the recorder for the next recording: microphone, 3GPP with AMR-NB, into "tmp_record".
     * On failure no recorder is kept, and startAudioRecording tries again.
     */
    public synchronized void prepareAudioSetting() {
        if (isRecording) return;
        releaseRecorder();
        MediaRecorder newRecorder = new MediaRecorder();
        try {
            newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            newRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            newRecorder.setOutputFile(getFullFileName(RECORD_NAME));
            newRecorder.prepare();
            recorder = newRecorder;
        } catch (Exception e) {
            Log.e(TAG, "prepare recorder failed", e);
            newRecorder.release();
        }
    }

    /**
     * Returns 0 when recording started, 1 when already recording, 2 when an upload is in flight
     * (it reads the file a recording would overwrite) and 3 when the recorder fails. The recording
     * stops by itself after maxDuration milliseconds.
     */
    public synchronized int startAudioRecording(int maxDuration, boolean isUploading) {
        if (isRecording) return 1;
        if (isUploading) return 2;
        if (recorder == null) prepareAudioSetting();
        if (recorder == null) return 3;
        try {
            recorder.start();
        } catch (RuntimeException e) {
            Log.e(TAG, "start recording failed", e);
            releaseRecorder();
            return 3;
        }
        isRecording = true;
        if (maxDuration > 0) mainHandler.postDelayed(stopAtMaxDuration, maxDuration);
        return 0;
    }

    public synchronized void stopAudioRecording() {
        if (!isRecording) return;
        mainHandler.removeCallbacks(stopAtMaxDuration);
        isRecording = false;
        try {
            recorder.stop();
            lastStoredVoice = getFullFileName(RECORD_NAME);
        } catch (RuntimeException e) {
            // stop() throws when no audio was captured; the file then holds no valid recording.
            Log.e(TAG, "stop recording failed", e);
        }
        releaseRecorder();
    }

    public synchronized int getVolumeRecording() {
        if (!isRecording) return 0;
        try {
            return recorder.getMaxAmplitude();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Stops any playback, then plays path. Returns 0 when playback started, -1 when the file is
     * missing or the player fails.
     */
    public synchronized int playAudioFile(String path) {
        stopPlayback();
        if (path == null || !new File(path).isFile()) return -1;
        final MediaPlayer newPlayer = new MediaPlayer();
        try {
            newPlayer.setDataSource(path);
            newPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    synchronized (CustomMediaRecorder.this) {
                        if (player == mp) player = null;
                    }
                    mp.release();
                }
            });
            newPlayer.prepare();
            newPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "play " + path + " failed", e);
            newPlayer.release();
            return -1;
        }
        player = newPlayer;
        return 0;
    }

    public synchronized int playLastStoredVoice() {
        if (lastStoredVoice == null) return -1;
        return playAudioFile(lastStoredVoice);
    }

    /**
     * Stops the current playback, if any.
     */
    public synchronized void mediaPlayerPlaying() {
        stopPlayback();
    }

    /**
     * Deletes the storage folder's files last modified before date (seconds since the epoch) and
     * returns how many were deleted.
     */
    public synchronized int deleteFileBefore(int date) {
        File[] files = new File(storageFolder).listFiles();
        if (files == null) return 0;
        long limit = date * 1000L;
        int count = 0;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < limit && file.delete()) count++;
        }
        return count;
    }

    public void onUploadDone(String name, boolean success) {
        evalOnGLThread("onVoiceUploadDone(" + JSONObject.quote(name) + ", " + success + ")");
    }

    /**
     * A successful download becomes the last stored voice and is played when needPlay.
     */
    public void onDownloadDone(String fullName, boolean needPlay, boolean success) {
        if (success) {
            synchronized (this) {
                lastStoredVoice = fullName;
            }
            if (needPlay) playAudioFile(fullName);
        }
        evalOnGLThread("onVoiceDownloadDone(" + JSONObject.quote(fullName) + ", " + success + ")");
    }

    private void evalOnGLThread(final String script) {
        PluginWrapper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void stopPlayback() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop playback failed", e);
            }
            player.release();
            player = null;
        }
    }
}
