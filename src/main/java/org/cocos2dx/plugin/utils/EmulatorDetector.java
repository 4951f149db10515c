/*
 * Runs its checks once, in the constructor, in a fixed order: build properties, then telephony
 * values, then installed packages. Each later check runs only when it is enabled and the earlier
 * ones found nothing. The outcome goes to the static isEmulator, which stays false until an
 * instance is built and is overwritten by each new one. Debug lines are logged only when the
 * instance was built with isDebug.
 */
package org.cocos2dx.plugin.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tells whether the app runs on an emulator: the checks run in the constructor and set the static
 * isEmulator.
 */
public class EmulatorDetector {
    private static final String TAG = "EmulatorDetector";
    // Packages that known emulators (Genymotion, BlueStacks, Nox) install.
    private static final String[] EMULATOR_PACKAGES = {
            "com.google.android.launcher.layouts.genymotion",
            "com.bluestacks",
            "com.bignox.app"
    };
    private static final String DEVICE_ID_ZERO = "000000000000000";

    public static boolean isEmulator = false;

    private Context mContext;
    private boolean mDebug;

    public EmulatorDetector(Context context, boolean isDebug, boolean checkTelephony,
            boolean checkPackages, List<String> extraPackages) {
        mContext = context;
        mDebug = isDebug;
        boolean result = checkBuild();
        if (!result && checkTelephony)
            result = checkTelephony();
        if (!result && checkPackages) {
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
            // addAll on it would throw.
            List<String> packages = new ArrayList<String>(Arrays.asList(EMULATOR_PACKAGES));
            if (extraPackages != null)
                packages.addAll(extraPackages);
            result = checkPackages(packages);
        }
        isEmulator = result;
        log("isEmulator: " + isEmulator);
    }

    private void log(String msg) {
        if (mDebug)
            Log.d(TAG, msg);
    }

    private boolean checkBuild() {
        // Any one match is enough; only the last clause needs two properties, brand and device
        // both starting with generic.
        boolean result = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.HARDWARE.equals("vbox86")
                || Build.PRODUCT.equals("sdk")
                || Build.PRODUCT.equals("google_sdk")
                || Build.PRODUCT.equals("sdk_x86")
                || Build.PRODUCT.equals("vbox86p")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
        log("Build check: " + result);
        return result;
    }

    private boolean checkTelephony() {
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return false;
        boolean result = false;
        // Each probe has its own try, so one that throws, such as a getter refused for lack of
        // phone-state permission, neither skips the others nor clears an earlier true.
        try {
            String line = tm.getLine1Number();
            // Compares the whole line number with every second value from 15555215554 to
            // 15555215584, sixteen values in all; a null number skips the loop.
            for (long n = 15555215554L; n <= 15555215584L && line != null; n += 2) {
                if (line.equals(String.valueOf(n)))
                    result = true;
            }
        } catch (Exception e) {
            log("Line number check failed: " + e);
        }
        log("Line number check: " + result);
        try {
            // Calling equals on the constant makes a null device id simply not match.
            if (DEVICE_ID_ZERO.equals(tm.getDeviceId()))
                result = true;
        } catch (Exception e) {
            log("Device id check failed: " + e);
        }
        log("Device id check: " + result);
        try {
            if ("Android".equals(tm.getNetworkOperatorName()))
                result = true;
        } catch (Exception e) {
            log("Operator check failed: " + e);
        }
        log("Operator check: " + result);
        return result;
    }

    private boolean checkPackages(List<String> packages) {
        PackageManager pm = mContext.getPackageManager();
        for (String pkg : packages) {
            try {
                // Throws NameNotFoundException when the package is absent; the first installed
                // package ends the search with true.
                pm.getPackageInfo(pkg, 0);
                log("Package check: " + pkg + " installed");
                return true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        log("Package check: false");
        return false;
    }
}
