package com.zaltatia.tracker;

/**
 * Set with GSNTracker.setListener; hears each install source handed to GSNTracker.install.
 */
public interface IGSNListener {
    void onInstallReferrer(String referrer);
}
