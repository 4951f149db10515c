package org.cocos2dx.plugin.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectorTest {
    private Context ctx = RuntimeEnvironment.getApplication();

    private boolean detect(boolean tel, boolean pkg) {
        new EmulatorDetector(ctx, true, tel, pkg, Collections.singletonList("com.extra.emu"));
        return EmulatorDetector.isEmulator;
    }

    @Test
    public void buildValues() {
        assertFalse(detect(true, true));
        ShadowBuild.setHardware("ranchu");
        assertTrue(detect(false, false));
        ShadowBuild.setHardware("robolectric");
        ShadowBuild.setBrand("generic_x86");
        assertFalse(detect(false, false));
        ShadowBuild.setDevice("generic_x86");
        assertTrue(detect(false, false));
    }

    @Test
    public void telephonyValues() {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("15555215584");
        assertFalse(detect(false, false));
        assertTrue(detect(true, false));
        shadowOf(tm).setLine1Number("15555215555");
        assertFalse(detect(true, false));
        shadowOf(tm).setDeviceId("000000000000000");
        assertTrue(detect(true, false));
        shadowOf(tm).setDeviceId("358240051111110");
        shadowOf(tm).setNetworkOperatorName("Android");
        assertTrue(detect(true, false));
    }

    @Test
    public void installedPackages() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.extra.emu";
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        assertFalse(detect(true, false));
        assertTrue(detect(false, true));
        new EmulatorDetector(ctx, false, false, true, null);
        assertFalse(EmulatorDetector.isEmulator);
        pi.packageName = "com.bluestacks";
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        new EmulatorDetector(ctx, false, false, true, null);
        assertTrue(EmulatorDetector.isEmulator);
    }
}
