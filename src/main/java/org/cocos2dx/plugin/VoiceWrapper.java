/*
 * Passes JSON-string calls from the game script to the voice recorder and to VoiceMessageClient.
 * initParamHttpConnect stores the URLs, keys, timeouts and request fields that the upload and
 * download calls later pass along, so it must run before them. The constructor builds the recorder
 * once under the app's external files folder, and each call that needs it returns early when it is
 * missing. Recording requires storage and microphone permissions, which are requested through
 * ActivityCompat with VoicePermissionCode. The wrapper therefore needs its context to be an
 * Activity.
 */
package org.cocos2dx.plugin;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceWrapper implements PluginListener {
    public final int PluginType = 5;
    public Context mContext;
    private VoiceMessageClient voiceClient;
    private CustomMediaRecorder voiceMessage;
    private String upLoadUrl;
    private String downloadUrl;
    /**
     * Keys and request fields start empty and the URLs start null until initParamHttpConnect reads
     * them.
     */
    private String key1 = "";
    private String key2 = "";
    private String gameId = "";
    private String os = "";
    private String location = "";


    /**
     * Request code used by both permission request paths and matched in
     * onRequestPermissionsResult.
     */
    public static final int  VoicePermissionCode = 1001;

    public VoiceWrapper(Context context) {
        mContext = context;
        voiceClient = new VoiceMessageClient();
        try {
            // getExternalFilesDir returns null when external storage is unavailable. The catch
            // then leaves voiceMessage null, which every call that uses it checks for: those
            // that return a code give -1, jsCallGetStorageLocation gives "" and the rest do nothing.
            File dir = mContext.getExternalFilesDir(null);
            if (!dir.exists()) dir.mkdir();
            voiceMessage = new CustomMediaRecorder(dir.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Fields are read in order, so a missing or mistyped key throws at that point. Everything read
     * before it is kept, and everything after it keeps its old value. For example, JSON without
     * "upTime" sets both keys and the download timeout but leaves the upload timeout, the URLs and
     * the request fields unchanged.
     */
    public void initParamHttpConnect(String data) {

        try {
            JSONObject jsonData = new JSONObject(data);
            key1 = jsonData.getString("key1");
            key2 = jsonData.getString("key2");
            // Milliseconds, passed straight to AsyncHttpClient.
            voiceClient.setDownloadTimeout(jsonData.getInt("downTime"));
            voiceClient.setUploadTimeout(jsonData.getInt("upTime"));
            upLoadUrl = jsonData.getString("uploadUrl");
            downloadUrl = jsonData.getString("downloadUrl");
            gameId = jsonData.getString("gameId");
            os = jsonData.getString("os");
            location = jsonData.getString("location");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns 4 when permissions are missing and a request was started, 5 when "duration" is
     * absent, -1 when there is no storage folder, and otherwise the recorder's own code. The
     * upload state is passed on so the recorder can account for a send in progress.
     */
    public int callStartRecording(String data) {
        Log.d("Plugin Voice Message","start recording");
        int result;
        // Without both permissions, recording does not start: the request is made, the caller gets
        // 4 and must call again after the user answers.
        if (!checkPermission()) {
            requestPermission();
            result = 4;
        }
        else {
            int maxDur;
            try {
                JSONObject jsonData = new JSONObject(data);
                maxDur = jsonData.getInt("duration");
            }
            catch (JSONException e) {
                e.printStackTrace();
                return 5; //Fail
            }
            Log.wtf("Plugin Voice Message","start recording");
            if (voiceMessage == null) return -1;
            result = voiceMessage.startAudioRecording(maxDur, voiceClient.checkIsUploading());
        }
        return result;
    }

    /**
     * Uploads the file the recorder names tmp_record. The "userid" value ends up inside the signed
     * user_id JSON of the request, and nothing is sent while an earlier upload is in flight.
     */
    public void jsCallUploadPhp(String data) {
        if (voiceMessage == null) return;
        try {
            JSONObject jsonData = new JSONObject(data);
            String uid = jsonData.getString("userid");
            voiceClient.uploadVoiceHttp(upLoadUrl, voiceMessage.getFullFileName("tmp_record"),
                    uid, key1, key2, voiceMessage, gameId, os, location);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsCallStopAudioRecording(String data) {
        if (voiceMessage == null) return;
        boolean needUpload;
        String info;
        try {
            JSONObject jsonData = new JSONObject(data);
            // Both fields are read before recording stops, so JSON missing either one leaves the
            // recording running.
            needUpload = jsonData.getBoolean("isSend");
            info = jsonData.getString("addInfo");
            voiceMessage.stopAudioRecording();
            // addInfo is passed as the userid argument, so it becomes the user_id value in the
            // signed upload JSON.
            if (needUpload)
                voiceClient.uploadVoiceHttp(upLoadUrl, voiceMessage.getFullFileName("tmp_record"),
                        info, key1, key2, voiceMessage, gameId, os, location);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int jsCallPlayLastStoredVoice() {
        if (voiceMessage == null) return -1;
        return voiceMessage.playLastStoredVoice();
    }

    /**
     * The name is resolved through the recorder's getFullFileName. A -1 also results from JSON
     * without "fileName".
     */
    public int jsCallPlayVoiceByName(String data) {
        if (voiceMessage == null) return -1;
        int result;
        String fileName;
        try {
            JSONObject jsonData = new JSONObject(data);
            fileName = jsonData.getString("fileName");
            result = voiceMessage.playAudioFile(voiceMessage.getFullFileName(fileName));
        } catch (JSONException e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    public void jsCallStopAudioPlay() {
        if (voiceMessage != null)
            voiceMessage.mediaPlayerPlaying();
    }

    /**
     * Saves into the recorder's storage folder under the given name, and only key1 signs the
     * download. needPlay travels through to recorder.onDownloadDone.
     */
    public void jsCallDownloadFromPhpServer(String data) {
        if (voiceMessage == null) return;
        String fileName;
        boolean needPlay;
        try {
            JSONObject jsonData = new JSONObject(data);
            fileName = jsonData.getString("fileName");
            needPlay = jsonData.getBoolean("playNow");
            voiceClient.downloadVoiceHttp(downloadUrl, voiceMessage.getStorageLocation(), fileName,
                    key1, voiceMessage, needPlay, gameId, os, location);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A plain cast, so any context that is not an Activity throws ClassCastException here.
     * checkPermission and requestPermission both call it.
     */
    public Activity getActivity() {
        return (Activity) mContext;
    }

    public int jsCallGetAmplitude() {
        if (voiceMessage == null) return -1;
        return voiceMessage.getVolumeRecording();
    }

    public void jsCallPrepareAudioSetting() {
        if (voiceMessage == null) return;
        voiceMessage.prepareAudioSetting();
    }

    /**
     * False if either permission is missing.
     */
    public boolean checkPermission() {
        int storagePermission = ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE);
        int audioPermission = ContextCompat.checkSelfPermission(getActivity(), RECORD_AUDIO);
        return (storagePermission == PackageManager.PERMISSION_GRANTED && audioPermission == PackageManager.PERMISSION_GRANTED);
    }

    public String jsCallGetStorageLocation() {
        if (voiceMessage == null) return "";
        return voiceMessage.getStorageLocation();
    }

    /**
     * JSON that is missing "dateDelete" or has a non-int value returns -1 without calling the
     * recorder.
     */
    public int jsCallDeleteFileBefore(String data) {
        if (voiceMessage == null) return -1;
        int result;
        try {
            JSONObject jsonData = new JSONObject(data);
            int dateDelete = jsonData.getInt("dateDelete");
            result = voiceMessage.deleteFileBefore(dateDelete);
        } catch (JSONException e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    /**
     * Always returns true. When neither permission has the rationale flag, the system prompt is
     * requested at once. Otherwise an explanatory dialog is shown first, and only its positive
     * button requests permissions.
     */
    public boolean requestPermission() {
        Log.i("Plugin Voice Message", "start request permission");
        int storagePermission = ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE);
        int audioPermission = ContextCompat.checkSelfPermission(getActivity(), RECORD_AUDIO);
        if (storagePermission == PackageManager.PERMISSION_GRANTED && audioPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            // shouldShowRequestPermissionRationale is false both for a permission never requested
            // and for one the user blocked from further prompts, so both cases go straight to the
            // system request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_EXTERNAL_STORAGE)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(
                    getActivity(), RECORD_AUDIO)) {
                Log.d("Plugin Voice Message", "request permission failed");
                ActivityCompat.requestPermissions(getActivity(), new String[]{WRITE_EXTERNAL_STORAGE, RECORD_AUDIO}, VoicePermissionCode);
            }
            else {
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Log.d("Plugin Voice Message", "in popup request");
                        String mess = "Please Grant Permission to send voice message";
                        String title = "Voice message";
                        String yes = "YES";
                        String no = "NO";
                        // A default-locale language of "vi" switches all four dialog strings to
                        // Vietnamese. Every other language keeps the English set.
                        if (Locale.getDefault().getLanguage().compareTo("vi") == 0)
                        {
                            mess = "Cấp quyền cho ứng dụng gửi tin nhắn thoại";
                            title = "Tin nhắn thoại";
                            yes = "Đồng ý";
                            no = "Bỏ qua";
                        }

                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext,
                                android.R.style.Theme_Material_Dialog_Alert);
                        dialog.setTitle(title);
                        // The dialog is not cancelable, so only its buttons close it. NO just
                        // cancels and requests nothing.
                        dialog.setMessage(mess)
                                .setCancelable(false)
                                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {

                                        // Requests both permissions in one call with the same code
                                        // as the direct path.
                                        ActivityCompat.requestPermissions(getActivity(),
                                                new String[]{WRITE_EXTERNAL_STORAGE, RECORD_AUDIO},
                                                VoicePermissionCode);
                                    }
                                });
                        Log.i("Plugin Voice Message", "request done");
                        AlertDialog alert = dialog.create();
                        alert.show();
                    }
                });
            }
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case VoicePermissionCode:
                if (grantResults.length > 0) {
                    // Check if we have write permission
                    boolean StoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean AudioPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                }
                break;
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }
}
