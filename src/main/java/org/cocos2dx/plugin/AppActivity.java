package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The game's launch activity. It hands the intent that opened the game on to PlatformWrapper's
 * launch statics: a notification's extraData (1), a deep link (2), or a plain launch (0).
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleLaunchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    private void handleLaunchIntent(Intent intent) {
        String extraData = intent.getStringExtra("extraData");
        if (extraData != null) {
            PlatformWrapper.setNotificationsExtraData(extraData);
            PlatformWrapper.typeCameFrom = 1;
        } else if (intent.getData() != null) {
            PlatformWrapper.deepLink = intent.getData().toString();
            PlatformWrapper.typeCameFrom = 2;
        } else {
            PlatformWrapper.typeCameFrom = 0;
        }
    }
}
