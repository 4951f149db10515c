// Stand-in for the cocos2d-x engine's JavaScript bridge: evalString hands a line to the game
// script. Here there is no script engine, so the line is logged under this class's name.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String value) {
        Log.i("Cocos2dxJavascriptJavaBridge", value);
    }
}
