package org.cocos2dx.plugin.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written for real (issue 4).
public class NotifyService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
