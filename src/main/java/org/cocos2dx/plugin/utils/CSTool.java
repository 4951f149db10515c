/*
 * Needs PlatformWrapper.isInstalledApp to return 1 for an installed package, and starts activities
 * through the wrapper's mContext.
 */
package org.cocos2dx.plugin.utils;

import android.content.Intent;
import android.net.Uri;

import org.cocos2dx.plugin.PlatformWrapper;

/**
 * Opens the customer-service app: its launch intent when it is installed, else its store page.
 */
public class CSTool {
    private PlatformWrapper wrapper;

    public CSTool(PlatformWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void startApplication(String content) {
        Intent intent = null;
        if (wrapper.isInstalledApp(content) == 1) {
            intent = wrapper.mContext.getPackageManager().getLaunchIntentForPackage(content);
        }
        // Also reached when the package is installed but has no launch intent.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + content));
        }
        // Required when mContext is not an activity, since such a context can only start
        // activities in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        wrapper.mContext.startActivity(intent);
    }
}
