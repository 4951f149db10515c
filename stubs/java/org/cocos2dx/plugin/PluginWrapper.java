// Stand-in for the cocos2d-x engine's PluginWrapper: it runs plugin work on the engine's threads.
// Here the game's (GL) thread is the main looper too.
package org.cocos2dx.plugin;

import android.os.Handler;
import android.os.Looper;

public class PluginWrapper {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnMainThread(Runnable r) {
        mainHandler.post(r);
    }

    public static void runOnGLThread(Runnable r) {
        mainHandler.post(r);
    }
}
