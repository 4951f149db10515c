/*
 * Checks, under Robolectric, that the wrapper reports what shadowed Android services are set to:
 * telephony, accounts, memory, connectivity, storage stats, package manager, started activities,
 * orientation and build fingerprint. Each test sets shadow state and calls a PlatformWrapper built
 * on the same activity. Where state changes after construction, as in networkAndSim, the result
 * shows the wrapper reads it at call time. The storage tests also show that the chosen update
 * folder is kept across new wrapper instances on the same activity.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlatformWrapperTest {
    /**
     * A fresh AppActivity is set up for each test, since JUnit creates a new instance of the class
     * per test method.
     */
    private Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

    private TelephonyManager tm() {
        return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void deviceAndAppFacts() {
        shadowOf(tm()).setLine1Number("0901234567");
        shadowOf(tm()).setDeviceId("356938035643809");
        AccountManager am = AccountManager.get(activity);
        shadowOf(am).addAccount(new Account("player", "t"));
        // Two accounts are added. The expected mail account is the second, the one whose name has
        // mail-address form, not simply the first.
        shadowOf(am).addAccount(new Account("a@b.com", "t"));
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 1610612736 bytes divided by 1048576 gives the 1536 MB expected from getAvailableRAM.
        mi.availMem = 1610612736L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        PlatformWrapper w = new PlatformWrapper(activity);
        assertEquals("0.1.0", w.getPluginVersion());
        assertEquals("0901234567", w.getPhoneNumber());
        assertEquals("356938035643809", w.getIMEI());
        assertEquals("a@b.com", w.getMailAccount());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), w.getExternalDataPath());
        assertEquals(Build.MODEL, w.getDeviceModel());
        assertEquals(1536, w.getAvailableRAM());
        // The versionCode 1 and version name 1.0 belong to the test app's own package.
        assertEquals(1, w.getVersionCode());
        assertEquals("1.0", w.getAppVersion());
        assertEquals(Build.VERSION.RELEASE, w.getOSVersion());
        // The ID is set after the wrapper is built and is still returned, so it is read on each
        // call.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "d1");
        assertEquals("d1", w.getDeviceID());
        assertEquals("org.cocos2dx.plugin", w.getPackageName());
    }

    @Test
    public void networkAndSim() {
        // The wrapper is built before any network is set, and each getConnectionStatus reads the
        // current state.
        PlatformWrapper w = new PlatformWrapper(activity);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, none);
        // WIFI connected with mobile down gives 2.
        assertEquals(2, w.getConnectionStatus());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // With mobile connecting and available, the status becomes 1 even though WIFI is still
        // connected.
        assertEquals(1, w.getConnectionStatus());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, none);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, none);
        // Both networks down gives 0.
        assertEquals(0, w.getConnectionStatus());

        shadowOf(tm()).setNetworkOperator("45201");
        shadowOf(tm()).setSimOperator("45204");
        // While the SIM state is 1, the SIM operator is reported empty even though one is set.
        shadowOf(tm()).setSimState(1);
        assertEquals(1, w.getSimState()); // absent
        assertEquals("", w.getSimOperator());
        // Once the state is READY, the SIM operator is returned. The network operator is set
        // separately and read on its own.
        shadowOf(tm()).setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals("45204", w.getSimOperator());
        assertEquals("45201", w.getNetworkOperator());
    }

    // 4096-byte blocks: 256 blocks = 1 MB.
    private PlatformWrapper withFree(int internalMb, int externalMb) {
        // Marks external storage mounted on every call, which undoes a removal made earlier in the
        // same test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 256*4096 blocks of 4096 bytes give an internal total of 4096 MB, with internalMb MB
        // free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 256 * 4096, internalMb * 256, internalMb * 256);
        // 256*8192 blocks give an external total of 8192 MB, with externalMb MB free.
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 256 * 8192, externalMb * 256, externalMb * 256);
        return new PlatformWrapper(activity);
    }

    @Test
    public void storageAndUpdateFolder() {
        // Both storages have 1024 MB free, a tie.
        PlatformWrapper w = withFree(1024, 1024);
        assertEquals(1024, w.getAvailableInternalMemorySize());
        assertEquals(4096, w.getTotalInternalMemorySize());
        assertEquals(1024, w.getAvailableExternalMemorySize());
        assertEquals(8192, w.getTotalExternalMemorySize());
        assertTrue(w.externalMemoryAvailable());
        // A tie goes external, and the choice is kept on later launches.
        File ext = new File(activity.getExternalFilesDir(null), "upd");
        assertEquals(ext.getAbsolutePath(), w.getFolderUpdateAssets("upd"));
        // Asking for the folder also creates it.
        assertTrue(ext.isDirectory());
        // The update total follows the chosen storage, which here is external with 8192 MB.
        assertEquals(8192, w.getTotalUpdateAssetMemorySize());
        // Internal now has 2048 MB free against 1 MB external, yet the earlier external choice is
        // returned.
        assertEquals(ext.getAbsolutePath(), withFree(2048, 1).getFolderUpdateAssets("upd"));

        // External storage gone: internal, saved for later launches.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        w = new PlatformWrapper(activity);
        // Removed external storage reports -1 free.
        assertEquals(-1, w.getAvailableExternalMemorySize());
        File in = new File(activity.getFilesDir(), "upd");
        assertEquals(in.getAbsolutePath(), w.getFolderUpdateAssets("upd"));
        // The update folder is now internal, and its free space is the 2048 MB from the last
        // withFree call.
        assertEquals(2048, w.getAvailableUpdateAssetMemorySize());
        // withFree mounts external again with 2048 MB against 1 MB internal, yet the saved
        // internal choice stays.
        assertEquals(in.getAbsolutePath(), withFree(1, 2048).getFolderUpdateAssets("upd"));
    }

    @Test
    public void internalWinsWithMoreFreeSpace() {
        // 1025 against 1024 MB: more free internal space picks the internal folder, with no
        // earlier choice made in this test.
        assertEquals(new File(activity.getFilesDir(), "a").getAbsolutePath(),
                withFree(1025, 1024).getFolderUpdateAssets("a"));
    }

    @Test
    public void manifestSettings() {
        PlatformWrapper w = new PlatformWrapper(activity);
        // These four values come from the test app's setup, not from shadow state set in this
        // test.
        assertEquals("store", w.getDownloadSource());
        assertEquals("", w.getThirdPartySource());
        assertEquals("direct", w.getZPThirdPartySource());
        assertEquals(1, w.getStoreType());
    }

    @Test
    public void otherApps() {
        PlatformWrapper w = new PlatformWrapper(activity);
        // The package is not installed, so this gives 0, and opening it sends a VIEW intent to the
        // store page for the package.
        assertEquals(0, w.isInstalledApp("com.cs.app"));
        w.openCSApplication("com.cs.app");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=com.cs.app", i.getDataString());

        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.cs.app";
        // The package is installed with a MAIN/LAUNCHER activity, so opening it starts that
        // component instead of the store page.
        shadowOf(activity.getPackageManager()).installPackage(pi);
        ComponentName cn = new ComponentName("com.cs.app", "com.cs.app.Main");
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cn, f);
        assertEquals(1, w.isInstalledApp("com.cs.app"));
        w.openCSApplication("com.cs.app");
        assertEquals(cn, shadowOf(activity).getNextStartedActivity().getComponent());

        // The JSON's phoneNo fills both the smsto URI and the address extra, and msg becomes
        // sms_body.
        w.sendSMS("{\"phoneNo\":\"123\",\"msg\":\"hi\"}");
        i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("smsto:123", i.getDataString());
        assertEquals("123", i.getStringExtra("address"));
        assertEquals("hi", i.getStringExtra("sms_body"));

        // sendEmail wraps a mailto intent in a chooser, and with isHtmlText true the body goes
        // into EXTRA_HTML_TEXT.
        w.sendEmail("{\"email\":\"a@b.com\",\"subject\":\"s\",\"body\":\"<b>x</b>\","
                + "\"chooserTitle\":\"t\",\"isHtmlText\":true}");
        i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        // The inner intent is carried as the chooser's EXTRA_INTENT.
        Intent mail = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:a@b.com", mail.getDataString());
        assertEquals("s", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("<b>x</b>", mail.getStringExtra(Intent.EXTRA_HTML_TEXT));
    }

    @Test
    public void orientation() {
        PlatformWrapper w = new PlatformWrapper(activity);
        w.changeOrientationLandscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, w.GetRequestOrientation());
        w.changeOrientationPortrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, w.GetRequestOrientation());
        // Switches the shadow configuration to landscape, which getCurrentOrientation then
        // reports.
        RuntimeEnvironment.setQualifiers("land");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, w.getCurrentOrientation());
    }

    @Test
    public void emulatorCheck() {
        assertFalse(new PlatformWrapper(activity).isEmulator());
        // The default shadow build gives false, while a fingerprint starting with generic makes
        // isEmulator answer true.
        ShadowBuild.setFingerprint("generic/sdk/generic:15");
        assertTrue(new PlatformWrapper(activity).isEmulator());
    }
}
