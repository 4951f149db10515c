// Stand-in for the cocos2d-x engine's plugin listener interface: the engine's Activity calls these
// on each registered plugin. Only the methods that VoiceWrapper overrides.
package org.cocos2dx.plugin;

import android.content.Intent;

public interface PluginListener {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();

    void onPause();

    void onDestroy();
}
