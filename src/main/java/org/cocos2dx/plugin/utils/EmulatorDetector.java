package org.cocos2dx.plugin.utils;

import android.content.Context;

import java.util.List;

// SKELETON: to be written for real (issue 6).
public class EmulatorDetector {
    public static boolean isEmulator = false;
    public EmulatorDetector(Context context, boolean isDebug, boolean checkTelephony, boolean checkPackages, List<String> extraPackages) {}
}
