package org.cocos2dx.plugin.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.plugin.AppActivity;
import org.cocos2dx.plugin.PlatformWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmServiceTest {
    @Test
    public void messageNotificationOpensAppWithItsExtraData() {
        Intent push = new Intent().putExtra("from", "123").putExtra("message", "hello")
                .putExtra("title", "News");
        Robolectric.buildService(GcmService.class, push).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT));

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        Activity activity = Robolectric.buildActivity(AppActivity.class, open).setup().get();
        PlatformWrapper pw = new PlatformWrapper(activity);
        assertEquals("{\"id\":\"gcm_action\"}", pw.getNotificationExtraData());
        assertEquals(1, pw.typeOfAppLaunched());
    }
}
