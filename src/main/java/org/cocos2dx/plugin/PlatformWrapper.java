/*
 * Gives a game's script layer one object for device, storage, network and package information, and
 * for platform actions such as orientation changes, local notifications, SMS and email intents,
 * and tracker logging. The constructor reads the phone identifiers and email account once. It then
 * picks and persists a storage location for downloaded assets, configures the shared image loader,
 * opens the notification adapter and runs the emulator detector. Later getters either return those
 * cached values or query system services on each call. Methods that take a JSON string parse it
 * and forward the fields to the notification adapter, an intent or GSNTracker. Several methods
 * cast the context to Activity, so the context passed in must be an Activity for them to work.
 */
package org.cocos2dx.plugin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import com.zaltatia.tracker.GSNTracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Pattern;

import org.cocos2dx.plugin.notification.NotifyAdapter;
import org.cocos2dx.plugin.notification.NotifyItem;
import org.cocos2dx.plugin.notification.NotifyService;
import org.cocos2dx.plugin.utils.CSTool;
import org.cocos2dx.plugin.utils.EmulatorDetector;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformWrapper {
    /**
     * Log tag used by LogE and LogD; other log calls in this class use their own literal tags.
     */
    static final String TAG = "CocosPlatform";
    /**
     * Gates LogD only; LogE and the direct Log.i calls always print.
     */
    static boolean bDebug = true;
    /**
     * Static and public, so every instance shares this value; typeOfAppLaunched returns it as is,
     * and it stays 0 until something assigns it.
     */
    public static int typeCameFrom = 0;
    /**
     * Shared by all instances; the static and non-static setters both write it, and
     * getNotificationExtraData reads it.
     */
    public static String notificationExtraData = "";
    public static String deepLink = "";
    /**
     * When non-empty, initializeGSNTracker uses it as the partner ID in place of the manifest
     * value.
     */
    public static String sourceFB = "";
    private String imei = "";
    private String phoneNumber = "";
    private String mailAccount = "";
    private String externalDataPath = "";
    public Context mContext;
    public final int PluginType = 5;
    /**
     * Stays null if creating or opening it fails in the constructor; later notification calls then
     * throw inside their own try blocks and do nothing.
     */
    private NotifyAdapter mDbAdapter = null;

    /**
     * The same preferences file both stores and reads the chosen asset-folder type, so the choice
     * survives restarts.
     */
    public static final String PREF_FILE_NAME = "PlatformPrefs";
    private static final String PREF_KEY_TYPE_OF_FOLDER_ASSETS_ID = "type_folder_assets_id";

    // lưu thông tin từng type
    private static final int TYPE_FOLDER_ASSETS_INTERNAL = 0;
    private static final int TYPE_FOLDER_ASSETS_EXTERNAL = 1;
    private static final int TYPE_FOLDER_ASSETS_NONE = -1;

    // mặc định chưa biết lưu update asset ở đâu
    private int typeOfFolderAssets = TYPE_FOLDER_ASSETS_NONE;
    /**
     * Created on the first openCSApplication call and reused after that.
     */
    private CSTool csTool = null;

    /**
     * Order matters here: mContext must be set before the init calls at the end, since each of
     * them reads it or the context passed in.
     */
    public PlatformWrapper(Context context) {
        mContext = context;
        mailAccount = "";
        TelephonyManager mTelephonyMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Telephony values are read once here and cached; getIMEI and getPhoneNumber return these
        // copies without querying again.
        phoneNumber = mTelephonyMgr.getLine1Number();
        imei = mTelephonyMgr.getDeviceId();

        try {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            // Takes the first account whose name matches the email pattern; if none matches or the
            // lookup throws, mailAccount stays empty.
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    mailAccount = account.name;
                    break;
                }
            }
        } catch (Exception e) {
        }

        try {
            // If this returns null, the dereference throws, the exception is swallowed and
            // externalDataPath stays empty.
            File dir = mContext.getExternalFilesDir(null);
            if (!dir.exists())
                dir.mkdirs();
            externalDataPath = dir.getAbsolutePath();
        } catch (Exception e) {
        }
        try {
            // Opened once per instance; the adapter is never closed in this class.
            if (mDbAdapter == null) {
                mDbAdapter = new NotifyAdapter(mContext);
                mDbAdapter.open();
            }
        } catch (Exception e) {
        }

        initFolderDownloadAssets();
        initImageLoader(context);
        initEmulatorDetector();
    }

    /**
     * Writes the exception to the log with the message and also prints its stack trace to standard
     * error.
     */
    protected static void LogE(String msg, Exception e) {
        Log.e(TAG, msg, e);
        e.printStackTrace();
    }

    protected static void LogD(String msg) {
        if (bDebug)
            Log.d(TAG, msg);
    }

    public static void setNotificationsExtraData(String msg) {
        notificationExtraData = msg;
    }

    /**
     * Configures the process-wide ImageLoader singleton, so these settings apply to every loader
     * call in the app and not only to this object.
     */
    private void initImageLoader(Context ctx) {

        // NORM_PRIORITY is 5, so loader threads run at priority 3, below normal, to leave CPU time
        // for the game thread.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
                ctx);
        // common
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        // Disk cache files are named by the MD5 of the image URI, which keeps names
        // filesystem-safe and unique per URL; the cache holds 50 × 1024 × 1024 = 52,428,800 bytes.
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 Mb
        // LIFO means the most recently requested image loads first, so images the player just
        // scrolled to are not stuck behind older requests.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs(); // Remove for release app

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Chooses where downloaded asset updates go and sets typeOfFolderAssets; getFolderUpdateAssets
     * and the update-asset size methods depend on this having run.
     */
    private void initFolderDownloadAssets() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        int folderType = pref.getInt(PREF_KEY_TYPE_OF_FOLDER_ASSETS_ID,
                TYPE_FOLDER_ASSETS_NONE);

        // Only the first run on a device measures space; later runs reuse the saved choice without
        // measuring again.
        if (folderType == TYPE_FOLDER_ASSETS_NONE) {
            long freeExternalSize = getAvailableExternalMemorySize();
            long freeInternalSize = getAvailableInternalMemorySize();

            // The comparison is strict, so a tie goes to external; for example internal 800 and
            // external 800 gives external. If external is unmounted, its size is -1, so any
            // internal size of 0 or more wins.
            folderType = (freeInternalSize > freeExternalSize) ? TYPE_FOLDER_ASSETS_INTERNAL
                    : TYPE_FOLDER_ASSETS_EXTERNAL;

            Log.i("Platform", "freeExternalSize: " + freeExternalSize
                    + ", freeInternalSize: " + freeInternalSize
                    + ", folderType: " + folderType);
            SharedPreferences.Editor spe = mContext.getSharedPreferences(
                    PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
            spe.putInt(PREF_KEY_TYPE_OF_FOLDER_ASSETS_ID, folderType);
            // commit writes synchronously, so the choice is on disk before the constructor goes
            // on.
            spe.commit();
        }

        // A saved external choice is checked on every start: if external storage is now unmounted,
        // or measuring it fails, its size is -1. The choice then moves to internal and is saved,
        // so it does not return to external later.
        if (folderType == TYPE_FOLDER_ASSETS_EXTERNAL
                && getAvailableExternalMemorySize() < 0) { // không có external folder
            folderType = TYPE_FOLDER_ASSETS_INTERNAL;
            SharedPreferences.Editor spe = mContext.getSharedPreferences(
                    PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
            spe.putInt(PREF_KEY_TYPE_OF_FOLDER_ASSETS_ID, folderType);
            spe.commit();
        }

        // From here on typeOfFolderAssets holds whatever value was read or saved, normally
        // internal or external. It stays TYPE_FOLDER_ASSETS_NONE only if this method is never run.
        typeOfFolderAssets = folderType;
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Plain cast; throws ClassCastException when the context is not an Activity, which callers
     * such as getAvailableRAM absorb and getVersionCode does not.
     */
    private Activity getActivity() {
        return (Activity) mContext;
    }

    public String getPluginVersion() {
        return "0.1.0";
    }

    public String getIMEI() {
        return imei;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getMailAccount() {
        return mailAccount;
    }

    public String getExternalDataPath() {
        return externalDataPath;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns available system memory in whole mebibytes, or 0 if the lookup fails; for example
     * 1,610,612,736 bytes / 1,048,576 gives 1536.
     */
    public int getAvailableRAM() {
        int RAMavailable = 0;
        try {
            ActivityManager activityManager = (ActivityManager) getActivity()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            RAMavailable = (int) (memoryInfo.availMem / 1048576L);
        } catch (Exception e) {
        }
        return RAMavailable;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public int getVersionCode() {
        int code = 0;
        try {
            PackageInfo pInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            code = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Returns the manifest versionName; if the package cannot be found it falls back to the
     * literal "1.0.1".
     */
    public String getAppVersion() {
        String version = "";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "1.0.1";
        }
        return version;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    // 1 is 3G ,0 is none,2 is wifi
    public int getConnectionStatus() {
        // Mobile is checked first, so with both mobile and Wi-Fi up this returns 1, and 2 only
        // when mobile is down. Connecting counts as connected, and any exception such as a
        // non-Activity context yields 0.
        int state = 1;
        try {
            ConnectivityManager manager = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mobileNetWorkInfo = manager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            boolean is3g = false;
            boolean isWifi = false;
            if (mobileNetWorkInfo != null) {
                is3g = mobileNetWorkInfo.isConnectedOrConnecting();
            }

            NetworkInfo wifiNetWorkInfo = manager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (wifiNetWorkInfo != null) {
                isWifi = wifiNetWorkInfo.isConnectedOrConnecting();
            }

            if (is3g) {
                state = 1;
            } else {
                if (isWifi) {
                    state = 2;
                } else {
                    state = 0;
                }
            }

        } catch (Exception e) {
            state = 0; // open network error
        }
        return state;
    }

    /**
     * Free space on the data partition in mebibytes, or 0 on failure. The API 18 branch uses the
     * long getters; older releases use the int ones. Example: block size 4096 × 262,144 free
     * blocks = 1,073,741,824 bytes, which divides to 1024.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int getAvailableInternalMemorySize() {
        int bytesAvail = 0;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = 0;
            long availableBlocks = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
                bytesAvail = (int) (blockSize * availableBlocks / 1048576L);
            } else {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
                bytesAvail = (int) (blockSize * availableBlocks / 1048576L);
            }
        } catch (Exception e) {
        }
        return bytesAvail;
    }

    /**
     * Same calculation as the available-size method but over the total block count, so it gives
     * the partition's full size in mebibytes, or 0 on failure.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int getTotalInternalMemorySize() {
        int bytesAvail = 0;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = 0;
            long totalBlocks = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                totalBlocks = stat.getBlockCountLong();
                bytesAvail = (int) (blockSize * totalBlocks / 1048576L);
            } else {
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
                bytesAvail = (int) (blockSize * totalBlocks / 1048576L);
            }
        } catch (Exception e) {
        }
        return bytesAvail;
    }

    /**
     * Starts at -1 and keeps it when external storage is not mounted or measuring throws.
     * initFolderDownloadAssets reads a negative value as "no external folder".
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int getAvailableExternalMemorySize() {
        int bytesAvail = -1;
        try {
            if (externalMemoryAvailable()) {
                // Measures the app's own external files directory, so the figure is for whichever
                // volume holds that directory.
                File path = mContext.getExternalFilesDir(null);
                StatFs stat = new StatFs(path.getPath());
                long blockSize = 0;
                long availableBlocks = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockSize = stat.getBlockSizeLong();
                    availableBlocks = stat.getAvailableBlocksLong();
                    bytesAvail = (int) (blockSize * availableBlocks / 1048576L);
                } else {
                    blockSize = stat.getBlockSize();
                    availableBlocks = stat.getAvailableBlocks();
                    bytesAvail = (int) (blockSize * availableBlocks / 1048576L);
                }
            }
        } catch (Exception e) {
        }
        return bytesAvail;
    }

    /**
     * Returns -1 when external storage is unmounted. No exception is caught here, so a failure
     * while measuring propagates to the caller.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int getTotalExternalMemorySize() {
        int bytesAvail = -1;
        if (externalMemoryAvailable()) {
            File path = mContext.getExternalFilesDir(null);
            StatFs stat = new StatFs(path.getPath());
            long blockSize = 0;
            long totalBlocks = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                totalBlocks = stat.getBlockCountLong();
                bytesAvail = (int) (blockSize * totalBlocks / 1048576L);
            } else {
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
                bytesAvail = (int) (blockSize * totalBlocks / 1048576L);
            }
        }
        return bytesAvail;
    }

    /**
     * True only when the primary external storage state is exactly MEDIA_MOUNTED, so a read-only
     * mount counts as unavailable.
     */
    public boolean externalMemoryAvailable() {
        boolean isAvailable = false;
        try {
            isAvailable = Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED);
        } catch (Exception e) {

        }
        return isAvailable;
    }

    /**
     * These three read string values from the application's manifest meta-data; see
     * getMetaDataValue for the empty and missing cases.
     */
    public String getDownloadSource() {
        return getMetaDataValue("downloadSource");
    }

    public String getThirdPartySource() {
        return getMetaDataValue("GSNTrackerPartnerID");
    }

    public String getZPThirdPartySource() {
        return getMetaDataValue("zp_thirdPartySource");
    }

    /**
     * Returns an absolute path to folderName under the chosen storage root, creating the directory
     * if needed. For example, "res" gives "<external files dir>/res" or "<internal files
     * dir>/res". The result is an empty string only when no folder type was ever chosen.
     */
    public String getFolderUpdateAssets(String folderName) {
        try {
            if (typeOfFolderAssets == TYPE_FOLDER_ASSETS_EXTERNAL) {
                File sdCard = mContext.getExternalFilesDir(null);
                File dir = new File(sdCard.getAbsolutePath() + "/"
                        + folderName);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                return dir.getAbsolutePath();
            }
        } catch (Exception e) {
            // If the external path fails, for instance because the files dir is null, this
            // instance switches to internal for good. The switch is not saved, so the next launch
            // tries external again unless initFolderDownloadAssets changes the saved value.
            typeOfFolderAssets = TYPE_FOLDER_ASSETS_INTERNAL;
        }

        if (typeOfFolderAssets == TYPE_FOLDER_ASSETS_INTERNAL) {
            File dir = new File(mContext.getFilesDir().getAbsolutePath() + "/"
                    + folderName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir.getAbsolutePath();
        }
        return "";
    }

    /**
     * Mebibytes of the volume chosen for update assets, or -1 when no type is set; for external it
     * can also be -1 when storage is unmounted.
     */
    public int getTotalUpdateAssetMemorySize() {
        return (typeOfFolderAssets == TYPE_FOLDER_ASSETS_NONE) ? -1
                : (typeOfFolderAssets == TYPE_FOLDER_ASSETS_INTERNAL) ? getTotalInternalMemorySize()
                        : getTotalExternalMemorySize();
    }

    /**
     * Same selection as getTotalUpdateAssetMemorySize but for free space; the internal branch
     * yields 0 rather than -1 when measuring fails.
     */
    public int getAvailableUpdateAssetMemorySize() {
        int size = -1;

        try {
            size = (typeOfFolderAssets == TYPE_FOLDER_ASSETS_NONE) ? -1
                    : (typeOfFolderAssets == TYPE_FOLDER_ASSETS_INTERNAL) ? getAvailableInternalMemorySize()
                            : getAvailableExternalMemorySize();
        } catch (Exception e) {
        }

        return size;
    }

    /**
     * Stores one scheduled notification through the adapter and does not display it; showNotify
     * starts the service separately.
     */
    public void addNotify(String data) {
        Log.i("CocosNotification", "addNotify:" + data);
        try {
            JSONObject notifyData = new JSONObject(data);
            // contentText and time are required; getString and getLong throw when either is
            // missing, the catch below swallows it, and nothing is saved.
            String contentText = notifyData.getString("contentText");
            long time = notifyData.getLong("time");

            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(getContext()
                    .getPackageName(), 0);
            // The app's label is fetched on every call so it can serve as the title fallback
            // below.
            String appName = (String) pm.getApplicationLabel(ai);

            // The adapter hands out a fresh item; each optional key below is copied only when
            // present in the JSON, so absent keys keep whatever default the item has.
            NotifyItem item = mDbAdapter.getNewAlarm();
            item.set("_text", contentText);
            item.set("_time", time);
            // The small icon is always the application's own icon resource and cannot be set from
            // the JSON.
            item.set("_smallIcon", ai.icon);
            if (notifyData.has("extraData")) {
                item.set("_extraData",
                        notifyData.getString("extraData"));
            }

            if (notifyData.has("imageURI")) {
                item.set("_imageURI",
                        notifyData.getString("imageURI"));
            }

            if (notifyData.has("summaryText")) {
                item.set("_summaryText",
                        notifyData.getString("summaryText"));
            }

            if (notifyData.has("sound")) {
                item.set("_sound",
                        notifyData.getString("sound"));
            }

            if (notifyData.has("contentTitle")) {
                item.set("_title",
                        notifyData.getString("contentTitle"));
            } else {
                // With no contentTitle the notification is titled with the app's display name.
                item.set("_title", appName);
            }

            if (notifyData.has("contentInfo")) {
                item.set("_info",
                        notifyData.getString("contentInfo"));
            }

            if (notifyData.has("subText")) {
                item.set("_subText",
                        notifyData.getString("subText"));
            }

            if (notifyData.has("useVibration")) {
                item.set("_useVibration",
                        notifyData.getBoolean("useVibration"));
            }

            mDbAdapter.saveNotification(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the "change_notification" action to NotifyService; failures, such as a service start
     * being refused, are silently ignored.
     */
    public void showNotify() {
        try {
            Intent i = new Intent(getContext(), NotifyService.class);
            i.setAction("change_notification");

            mContext.startService(i);
        } catch (Exception e) {
        }
    }

    public void cancelAllNotification() {
        try {
            // Stored rows are deleted before the service gets "stop_notification". If deletion
            // throws, for example because the adapter is null, the stop intent is never sent.
            mDbAdapter.deleteAllNotification();

            Intent i = new Intent(mContext, NotifyService.class);
            i.setAction("stop_notification");
            mContext.startService(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer manifest meta-data; -1 when the package lookup fails. Bundle.getInt gives 0 when the
     * key is absent.
     */
    public int getStoreType() {
        return getMetaDataIntValue("storeType");
    }

    /**
     * Reads Settings.Secure.ANDROID_ID on each call and logs it when bDebug is set.
     */
    public String getDeviceID() {
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        LogD("GSN: DeviceId => " + deviceId);
        return deviceId;
    }

    /**
     * Expects gsnAppName, gsnAppVersion, gsnGameVersion and locate; a missing key throws before
     * any tracker call, so the tracker is left uninitialised.
     */
    public void initializeGSNTracker(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);

            String gsnAppName = jsonData.getString("gsnAppName");
            String gsnAppVersion = jsonData.getString("gsnAppVersion");
            String gsnGameVersion = jsonData.getString("gsnGameVersion");

            // Comes from manifest meta-data and may be null when the key is absent, which is why
            // the check below tests for null as well as length.
            String thirdPartySource = getThirdPartySource();
            String locate = jsonData.getString("locate");

            // A missing or empty manifest value falls back to "GSN".
            if (thirdPartySource == null || thirdPartySource.length() <= 0)
                thirdPartySource = "GSN";

            // Built before the sourceFB override, so the version string keeps the manifest
            // partner. For example, an empty manifest value with versions "2" and "15" gives
            // "GSN_2_15", even if sourceFB later becomes the partner ID.
            String appVersion = thirdPartySource + "_" + gsnAppVersion + "_"
                    + gsnGameVersion;
            if (!"".equals(sourceFB))
                thirdPartySource = sourceFB;
            // initTracker runs first, and partner ID and app info are set before sendTracking so
            // the first report carries them. The app name sent is gsnAppName + "_" + locate.
            GSNTracker.initTracker(getActivity());
            GSNTracker.setPartnerID(thirdPartySource);
            GSNTracker
                    .setAppInfo(gsnAppName + "_" + locate, appVersion);
            GSNTracker.sendTracking();
            GSNTracker.setEnableLog(true);
            GSNTracker.changeLocalURL(GSNTracker.LOCAL_AMAZON);

            LogD("initializeGSNTracker: appName: " + gsnAppName + "_" + locate
                    + " | appVersion: " + appVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All four keys are required; if any is missing, the login is not reported and the exception
     * is only printed.
     */
    public void trackLoginGSN(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);

            String accountId = jsonData.getString("accountId");
            String accountType = jsonData.getString("accountType");
            String openAccount = jsonData.getString("openAccount");
            String zingName = jsonData.getString("zingName");

            GSNTracker.login(accountId, accountType, openAccount, zingName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the package is not found. Only NameNotFoundException is caught, so any other
     * exception from the lookup propagates.
     */
    private int getMetaDataIntValue(String metaDataKey) {
        int metaDataValue = -1;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(mContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            metaDataValue = bundle.getInt(metaDataKey);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaDataValue;
    }

    /**
     * Returns "" when the package lookup fails, but null when the package exists and the key is
     * absent, because Bundle.getString returns null for missing keys.
     */
    private String getMetaDataValue(String metaDataKey) {
        String metaDataValue = "";
        try {
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(mContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            metaDataValue = bundle.getString(metaDataKey);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return metaDataValue;
    }

    /**
     * The CSTool gets this wrapper and is built lazily once, so every later call reuses the same
     * instance.
     */
    public void openCSApplication(String content) {
        if (csTool == null) {
            csTool = new CSTool(this);
        }
        csTool.startApplication(content);
    }

    /**
     * The argument is treated as a package name; the result is 1 if the package manager knows it
     * and 0 otherwise, so it can cross a boundary that wants an int.
     */
    public int isInstalledApp(String uri) {
        PackageManager packageManager = mContext.getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        return (app_installed) ? 1 : 0;

    }

    public int typeOfAppLaunched() {
        return typeCameFrom;
    }
    
    /**
     * Writes the same shared static field as the static setter, adding a debug log line.
     */
    public void setNotificationsExtraDataNonStatic(String msg) {
        notificationExtraData = msg;
         LogD("setNotificationsExtraDataNonStatic: " + msg);
    }

    public String getNotificationExtraData() {
        return notificationExtraData;
    }

    /**
     * Posts the log call on a new thread after a 500 ms sleep so the caller does not block; an
     * interrupt during the sleep skips the log.
     */
    public void logLoadStart() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    GSNTracker.logLoadStart();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();

    }

    /**
     * Waits 1000 ms, twice the start delay, so a start and success fired back to back usually
     * reach the tracker in that order, though nothing enforces it.
     */
    public void logLoadSuccess(final boolean skipUpdate) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    GSNTracker.logLoadSuccess(skipUpdate);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void logUpdateError(String message) {
        Log.i("gsn", "logUpdateError: " + message);
        GSNTracker.logUpdateError(message);
    }

    /**
     * Param1 to Param4 map in order to file name, line number, message and script version; a
     * missing key stops the call before anything reaches the tracker.
     */
    public void logJSError(JSONObject info) {
        try {
            String fileName = info.getString("Param1");
            String lineNo = info.getString("Param2");
            String message = info.getString("Param3");
            String jsVersion = info.getString("Param4");

            Log.i("gsn", "logJSError: " + fileName + ", " + lineNo + ", "
                    + message + ", " + jsVersion);
            GSNTracker.logJSError(fileName, lineNo, message, jsVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logImageLoadFail(String filename) {
        GSNTracker.logImageLoadFail(filename);
    }

    /**
     * Returns the Activity's requested orientation constant, which can differ from the current
     * orientation that getCurrentOrientation reports.
     */
    public int GetRequestOrientation() {
        return ((Activity) getContext()).getRequestedOrientation();
    }

    /**
     * Param1 to Param4 map in order to login type, error type, account name and message, all
     * required.
     */
    public void logLoginFail(JSONObject info) {
        try {
            String loginType = info.getString("Param1");
            String errorType = info.getString("Param2");
            String accountName = info.getString("Param3");
            String message = info.getString("Param4");

            GSNTracker
                    .logLoginFail(loginType, errorType, accountName, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * true requests portrait and false landscape; both are fixed orientations, so the sensor no
     * longer rotates the screen after this call.
     */
    public void changeOrientation(boolean isPortrait) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (!isPortrait) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        ((Activity) getContext()).setRequestedOrientation(orientation);
    }

    public void changeOrientationLandscape() {
        LogD("GSN: Landscape");
        changeOrientation(false);
    }

    public void changeOrientationPortrait() {
        LogD("GSN: Portrait");
        changeOrientation(true);
    }

    /**
     * Returns the raw Configuration value from resources; the branches only log it and do not
     * change the result.
     */
    public int getCurrentOrientation() {
        Configuration config = ((Activity) getContext()).getResources()
                .getConfiguration();

        int currentOrientation = config.orientation;

        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogD("Current Orientation: ORIENTATION_LANDSCAPE");
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            LogD("Current Orientation: ORIENTATION_PORTRAIT");
        } else if (currentOrientation == Configuration.ORIENTATION_UNDEFINED) {
            LogD("Current Orientation: ORIENTATION_UNDEFINED");
        }

        return currentOrientation;
    }

    /**
     * Falls back to SIM_STATE_UNKNOWN when the telephony service cannot be read.
     */
    public int getSimState() {
        int simState = TelephonyManager.SIM_STATE_UNKNOWN;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            simState = telephonyManager.getSimState();
        } catch (Exception e) {
        }
        return simState;
    }

    public String getNetworkOperator() {
        String operatorName = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            operatorName = telephonyManager.getNetworkOperator();
        } catch (Exception e) {
        }
        return operatorName;
    }

    /**
     * Returns the SIM operator code only when the SIM state is READY; any other state or an
     * exception gives an empty string.
     */
    public String getSimOperator() {
        String simCardInfo = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);

            int simState = telephonyManager.getSimState();

            if (simState == TelephonyManager.SIM_STATE_READY) {
                simCardInfo = telephonyManager.getSimOperator();
            }
        } catch (Exception e) {
        }
        return simCardInfo;
    }

    /**
     * Needs phoneNo and msg; the number goes both in the smsto URI and in the "address" extra, and
     * the body in "sms_body".
     */
    public void sendSMS(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            String phoneNo = jsonData.getString("phoneNo");
            String msg = jsonData.getString("msg");

            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNo));
            smsIntent.putExtra("address", phoneNo);
            smsIntent.putExtra("sms_body", msg);
            // This extra asks the SMS app to close after sending; apps that do not read it ignore
            // it.
            smsIntent.putExtra("exit_on_sent", true);
            
            LogD("send sms:" + data);

            getActivity().startActivity(smsIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs email, subject, body, chooserTitle and isHtmlText; a missing key or a non-boolean
     * isHtmlText stops before any intent is started.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void sendEmail(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);

            String email = jsonData.getString("email");
            String subject = jsonData.getString("subject");
            String body = jsonData.getString("body");
            String chooserTitle = jsonData.getString("chooserTitle");
            boolean isHtmlText = jsonData.getBoolean("isHtmlText");

            // The mailto URI limits the chooser to email apps, since ACTION_SENDTO resolves by URI
            // scheme.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));

            emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            
            // HTML bodies go in EXTRA_HTML_TEXT, so only mail apps that read that extra will show
            // them as HTML.
            if (isHtmlText) {
                emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, body);
            } else {
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            }
            
            LogD("send email:" + data);

            getActivity().startActivity(
                    Intent.createChooser(emailIntent, chooserTitle));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string if reading the package name throws.
     */
    public String getPackageName() {
        String packageName = "";
        try {
            packageName = mContext.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * Returns the first non-loopback address found in the interfaces' enumeration order. That can
     * be an IPv6 or link-local address, and the result is "" when none exists or enumeration
     * fails.
     */
    public String getIPAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("cocos2d-x debug info", ex.toString());
        }
        return "";
    }

    public void logBackToPortal() {
    }

    public void logPortalPlayGame(String gameTrackId) {
    }
    
    /**
     * The detector instance is not kept; any exception from constructing it is logged and does not
     * stop the constructor that calls this.
     */
    public void initEmulatorDetector(){
        try{
            Log.i("Emulator", "Check Emulator");
            new EmulatorDetector(mContext, false, true, true, null);
        }catch(Exception e){
            Log.i("Emulator", "Error Check Emulator "+e.getMessage());
        }

        
    }
    
    /**
     * Reads EmulatorDetector's static flag, so the answer reflects whatever the detector class has
     * recorded at the time of the call; it defaults to false if the read throws.
     */
    public boolean isEmulator(){
        boolean isEmulator = false;
        try{
           isEmulator = EmulatorDetector.isEmulator;
        }catch(Exception e){
           e.printStackTrace();
        }
        
        return isEmulator;
    }
    
    /**
     * Returns the shared static deep link, which is an empty string until something assigns it.
     */
    public String getDeepLink(){
       return deepLink;
    }
    
    /**
     * Passes the source string straight to GSNTracker.install; unlike initializeGSNTracker, it
     * does no JSON parsing.
     */
    public void setGSNTrackerSource(String source){
        GSNTracker.install(source);
    }
    
    /**
     * Sets the partner ID directly; a later initializeGSNTracker call overwrites it with the
     * manifest or sourceFB value.
     */
    public void setGSNTrackerPartnerId(String partnerId){
        GSNTracker.setPartnerID(partnerId);
    }

}
