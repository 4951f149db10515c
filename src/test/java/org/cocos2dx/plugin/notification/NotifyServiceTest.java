package org.cocos2dx.plugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.plugin.AppActivity;
import org.cocos2dx.plugin.PlatformWrapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    private Application app;
    private PlatformWrapper pw;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pw = new PlatformWrapper(Robolectric.buildActivity(AppActivity.class).setup().get());
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void run(Intent intent) {
        Robolectric.buildService(NotifyService.class, intent).create().startCommand(0, 1);
    }

    private void runStarted() {
        run(shadowOf(app).getNextStartedService());
    }

    private void add(String text, long time) {
        pw.addNotify("{\"contentText\":\"" + text + "\",\"time\":" + time + "}");
    }

    private int stored() {
        return new NotifyAdapter(app).open().getAllNotification().size();
    }

    @Test
    public void showNotifyPostsDueAndSetsOneAlarmForEarliestLater() {
        long now = System.currentTimeMillis();
        pw.addNotify("{\"contentText\":\"due\",\"time\":" + (now - 1000) + ",\"extraData\":\"x1\","
                + "\"summaryText\":\"sum\",\"sound\":\"none\",\"contentTitle\":\"T\","
                + "\"contentInfo\":\"info\",\"subText\":\"sub\",\"useVibration\":true}");
        add("last", now + 7200000);
        add("next", now + 3600000);
        pw.showNotify();
        runStarted();

        assertEquals(1, notes.size());
        Notification n = notes.getNotification(1);
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("due", n.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals("sum", n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals("info", n.extras.getString(Notification.EXTRA_INFO_TEXT));
        assertEquals("sub", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("x1", open.getStringExtra("extraData"));
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                open.getFlags());

        assertEquals(2, stored());
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 3600000, alarm.getTriggerAtMs());
    }

    @Test
    public void alarmIntentPostsTheLaterOne() throws Exception {
        long time = System.currentTimeMillis() + 500;
        add("later", time);
        pw.showNotify();
        runStarted();
        assertEquals(0, notes.size());

        Thread.sleep(Math.max(0, time - System.currentTimeMillis() + 10));
        run(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
        assertEquals("later", notes.getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, stored());
    }

    @Test
    public void cancelAllEmptiesTableAndCancelsAlarm() {
        add("later", System.currentTimeMillis() + 3600000);
        pw.showNotify();
        runStarted();
        assertEquals(1, alarms.getScheduledAlarms().size());

        pw.cancelAllNotification();
        runStarted();
        assertEquals(0, stored());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void imageUriGivesPictureOrElseText() throws Exception {
        File png = new File(app.getCacheDir(), "p.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
        out.close();
        pw.addNotify("{\"contentText\":\"a\",\"time\":1,\"imageURI\":\"file://" + png + "\"}");
        pw.addNotify("{\"contentText\":\"b\",\"time\":1,\"imageURI\":\"file:///none.png\"}");
        pw.showNotify();
        runStarted();
        assertNotNull(notes.getNotification(1).extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("b", notes.getNotification(2).extras.getString(Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void addNotifyNeedsTextAndTimeAndDefaultsTitleToAppLabel() {
        pw.addNotify("{\"time\":1}");
        pw.addNotify("{\"contentText\":\"t\"}");
        assertEquals(0, stored());
        add("t", 1);
        pw.showNotify();
        runStarted();
        assertEquals("Cocos Game",
                notes.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }
}
