package org.cocos2dx.plugin;

// SKELETON: to be written for real (issue 5).
public class CustomMediaRecorder {
    public CustomMediaRecorder(String storageFolder) {}
    public String getStorageLocation() { return null; }
    public String getFullFileName(String name) { return null; }
    public void prepareAudioSetting() {}
    public int startAudioRecording(int maxDuration, boolean isUploading) { return 3; }
    public void stopAudioRecording() {}
    public int getVolumeRecording() { return 0; }
    public int playAudioFile(String path) { return -1; }
    public int playLastStoredVoice() { return -1; }
    public void mediaPlayerPlaying() {}
    public int deleteFileBefore(int date) { return 0; }
    public void onUploadDone(String name, boolean success) {}
    public void onDownloadDone(String fullName, boolean needPlay, boolean success) {}
}
