package org.cocos2dx.plugin.notification;

import android.content.Context;

// SKELETON: to be written for real (issue 4).
public class NotifyAdapter {
    public NotifyAdapter(Context context) {}
    public NotifyAdapter open() { return this; }
    public NotifyItem getNewAlarm() { return new NotifyItem(); }
    public void saveNotification(NotifyItem item) {}
    public void deleteAllNotification() {}
}
