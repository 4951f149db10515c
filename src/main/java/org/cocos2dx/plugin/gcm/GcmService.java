/*
 * Turns each incoming GCM push message into a system notification: onMessageReceived reads the
 * "message" and "title" strings from the payload and passes them to sendNotification.
 * sendNotification builds a notification that opens the app's launcher activity and carries a
 * small JSON extra. No state is kept between messages.
 */
package org.cocos2dx.plugin.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Content info and sub text are passed as empty strings, so the checks in sendNotification
        // leave both fields unset.
        sendNotification(data.getString("message"), data.getString("title"), "", "");
        Log.i("GcmService", "from " + from);
    }

    private void sendNotification(String contentText, String contentTitle, String contentInfo, String subText) {
        String packageName = this.getPackageName();
        PackageManager pm = this.getPackageManager();
        try {
            // Only the app icon is taken from this, and it becomes the notification's small icon.
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);

            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            // The launcher activity is found by class name, so the notification can target it
            // without a compile-time reference.
            String appClassName = launchIntent.getComponent().getClassName();
            Class<?> classType = Class.forName(appClassName);

            Intent notificationIntent = new Intent(this, classType);
            JSONObject extraData = new JSONObject();
            try {
                extraData.put("id", "gcm_action");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The activity receives the extra as the JSON text {"id":"gcm_action"}.
            notificationIntent.putExtra("extraData", extraData.toString()); // 이 intent에 전달값 넣음
            // With CLEAR_TOP and SINGLE_TOP together, an already running instance of the activity
            // is brought forward and gets this intent, instead of a new copy being stacked.
            notificationIntent.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, 0);

            NotificationCompat.Builder notif = new NotificationCompat.Builder(
                    getApplicationContext()).setContentIntent(pendingIntent);

            notif.setSmallIcon(ai.icon)
                    .setWhen(Calendar.getInstance().getTimeInMillis())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                    .setAutoCancel(true).setContentText(contentText)
                    .setContentTitle(contentTitle);

            // Null or empty values are skipped so that the builder leaves the field out.
            if (contentInfo != null && !contentInfo.equalsIgnoreCase(""))
                notif.setContentInfo(contentInfo);

            if (subText != null && !subText.equalsIgnoreCase(""))
                notif.setSubText(subText);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notif.setSound(soundUri);

            NotificationManager notificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The id is the current epoch milliseconds cut to an int, so each message usually
            // shows its own notification instead of replacing the last one.
            notificationmanager.notify(
                    (int) Calendar.getInstance().getTimeInMillis(),
                    notif.build());
        } catch (ClassNotFoundException e) {
            // If the activity class or the package cannot be found, the error is only logged and
            // no notification is shown.
            e.printStackTrace();
            Log.i("GcmService", e.getMessage());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
