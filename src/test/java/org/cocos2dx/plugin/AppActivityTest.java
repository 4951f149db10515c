/*
 * Checks that AppActivity hands its launch intent to PlatformWrapper. A VIEW intent with a URI
 * counts as launch type 2 and exposes the link, and a later plain MAIN intent resets the type to
 * 0.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void deepLinkThenPlainLaunchAreHandedOn() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("game://event/42"));
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, link).setup();
        PlatformWrapper platform = new PlatformWrapper(controller.get());
        assertEquals(2, platform.typeOfAppLaunched());
        assertEquals("game://event/42", platform.getDeepLink());

        // newIntent reaches the running activity, so the wrapper built above sees the new launch
        // without being rebuilt.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(0, platform.typeOfAppLaunched());
    }
}
