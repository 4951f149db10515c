/*
 * Runs only as a started service. For the change action it reads the stored items in time order,
 * then posts and deletes each one whose time is not after now. It stops at the first later item
 * and schedules a wakeup alarm whose PendingIntent restarts this service with the same action.
 * That alarm always uses one request code, so each new schedule replaces the last. Each
 * notification opens the app's launch activity with the item's extraData, which AppActivity reads
 * on create or on a new intent.
 */
package org.cocos2dx.plugin.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * Shows the stored local notifications when their time ("_time", ms since the epoch) has come.
 * "change_notification" posts and deletes the due ones, then sets one alarm that starts this
 * service again at the earliest time left. "stop_notification" cancels that alarm.
 */
public class NotifyService extends Service {
    private static final String ACTION_CHANGE = "change_notification";
    private static final String ACTION_STOP = "stop_notification";
    /**
     * Fixed, so every alarmIntent() matches the same PendingIntent: setting an alarm replaces the
     * pending one, and the stop action cancels it.
     */
    private static final int ALARM_REQUEST_CODE = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action only stops this start.
        String action = intent != null ? intent.getAction() : null;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (ACTION_CHANGE.equals(action)) {
            NotifyAdapter db = new NotifyAdapter(this).open();
            // Example: with items at now-5s, now-1s and now+60s, the first two are posted and
            // deleted, and the third sets the alarm and ends the loop.
            long now = System.currentTimeMillis();
            for (NotifyItem item : db.getAllNotification()) {
                long time = item.getLong("_time");
                if (time > now) {
                    // Items come in time order, so this is the earliest one left.
                    if (Build.VERSION.SDK_INT >= 19)
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, alarmIntent());
                    else
                        alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmIntent());
                    break;
                }
                // Deleting the row after posting keeps a due item from being shown again by a
                // later start.
                postNotification(item);
                db.deleteNotification(item.getLong("_id"));
            }
            db.close();
        } else if (ACTION_STOP.equals(action)) {
            alarmManager.cancel(alarmIntent());
        }
        // stopSelf(startId) stops the service only when this is the latest start, so a start that
        // arrived meanwhile is not cut off.
        stopSelf(startId);
        // Not restarted if killed; the alarm, not the system, brings the service back.
        return START_NOT_STICKY;
    }

    private PendingIntent alarmIntent() {
        Intent intent = new Intent(this, NotifyService.class);
        intent.setAction(ACTION_CHANGE);
        return PendingIntent.getService(this, ALARM_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void postNotification(NotifyItem item) {
        String packageName = getPackageName();
        // The row _id, narrowed to int, serves both as the notification id and as the content
        // PendingIntent's request code.
        int id = (int) item.getLong("_id");
        String text = item.getString("_text");

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        Intent notificationIntent = new Intent();
        notificationIntent.setComponent(launchIntent.getComponent());
        notificationIntent.putExtra("extraData", item.getString("_extraData"));
        // With CLEAR_TOP and SINGLE_TOP, a running launch activity is brought forward and gets the
        // intent in onNewIntent, where AppActivity records the extraData and typeCameFrom 1.
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each notification has its own request code, so each keeps its own extraData.
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notif = new NotificationCompat.Builder(getApplicationContext())
                .setContentIntent(contentIntent)
                .setSmallIcon(item.getInt("_smallIcon"))
                .setWhen(item.getLong("_time"))
                .setAutoCancel(true)
                .setContentText(text)
                .setContentTitle(item.getString("_title"));

        String summaryText = item.getString("_summaryText");
        Bitmap picture = null;
        String imageURI = item.getString("_imageURI");
        if (imageURI != null) {
            // The alarm may start this service in a process where PlatformWrapper never ran.
            ImageLoader imageLoader = ImageLoader.getInstance();
            if (!imageLoader.isInited())
                imageLoader.init(ImageLoaderConfiguration.createDefault(this));
            // Blocks until the image loads or fails; a null bitmap falls back to the big-text
            // style below.
            picture = imageLoader.loadImageSync(imageURI);
        }
        if (picture != null) {
            NotificationCompat.BigPictureStyle style =
                    new NotificationCompat.BigPictureStyle().bigPicture(picture);
            if (summaryText != null)
                style.setSummaryText(summaryText);
            notif.setStyle(style);
        } else {
            NotificationCompat.BigTextStyle style =
                    new NotificationCompat.BigTextStyle().bigText(text);
            if (summaryText != null)
                style.setSummaryText(summaryText);
            notif.setStyle(style);
        }

        String sound = item.getString("_sound");
        if (sound != null && getResources().getIdentifier(sound, "raw", packageName) != 0)
            notif.setSound(Uri.parse("android.resource://" + packageName + "/raw/" + sound));
        else
            notif.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        if (item.getString("_info") != null)
            notif.setContentInfo(item.getString("_info"));
        if (item.getString("_subText") != null)
            notif.setSubText(item.getString("_subText"));
        // Only vibration comes from the defaults; the sound set above stays.
        if (item.getBoolean("_useVibration"))
            notif.setDefaults(Notification.DEFAULT_VIBRATE);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notif.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only ever started, never bound.
        return null;
    }
}
