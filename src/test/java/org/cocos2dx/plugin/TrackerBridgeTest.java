/*
 * Drives the tracker through PlatformWrapper against the collector rule, which points the tracker
 * at a local server by system property and records each request. Both tests await the INSTALL
 * answer after initialization. The first test then checks the order of the later actions and how
 * bridge arguments land in query parameters.
 */
package org.cocos2dx.plugin;

import static com.zaltatia.tracker.TestCollector.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.zaltatia.tracker.TestCollector;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerBridgeTest {
    private static final String INIT =
            "{\"gsnAppName\":\"game\",\"gsnAppVersion\":\"1.2\",\"gsnGameVersion\":\"34\",\"locate\":\"vn\"}";
    @Rule
    public final TestCollector c = new TestCollector();

    @Test
    public void bridgeCallsReachTheTracker() throws Exception {
        PlatformWrapper w = new PlatformWrapper(Robolectric.buildActivity(AppActivity.class).setup().get());
        w.initializeGSNTracker(INIT);
        // await counts answers cumulatively and fails unless exactly that many arrive, so waiting
        // here fixes INSTALL as the first recorded request.
        await(1);
        w.setGSNTrackerPartnerId("FB");
        w.setGSNTrackerSource("ads");
        w.trackLoginGSN("{\"accountId\":\"7\",\"accountType\":\"zing\",\"openAccount\":\"\",\"zingName\":\"bob\"}");
        w.logUpdateError("e");
        w.logJSError(new JSONObject("{Param1:'a.js',Param2:'3',Param3:'x',Param4:'1'}"));
        w.logImageLoadFail("i.png");
        w.logLoginFail(new JSONObject("{Param1:'zing',Param2:'net',Param3:'bob',Param4:'m'}"));
        w.logLoadStart();
        w.logLoadSuccess(true);
        // 9 is the running total: INSTALL plus the eight calls above.
        await(9);
        assertEquals(asList("INSTALL", "SOURCE", "LOGIN", "UPDATE_ERROR", "JS_ERROR", "IMAGE_LOADFAIL",
                "LOGIN_FAIL", "LOAD_START", "LOAD_SUCCESS"), c.actions());
        // appname joins gsnAppName and locate as game_vn, and appVersion joins gsnAppVersion and
        // gsnGameVersion as GSN_1.2_34.
        assertTrue(c.last("INSTALL").contains("?partnerid=GSN&appname=game_vn&appOS=Android&appVersion=GSN_1.2_34&"));
        // The partner id set above is used for LOGIN, which goes to a different script than
        // JS_ERROR.
        assertTrue(c.last("LOGIN").startsWith("/TrackClickInstall/log_directclient.php?partnerid=FB&"));
        assertTrue(c.last("JS_ERROR").startsWith("/TrackClickInstall/log_direct_debug.php?"));
        // Param1, Param2 and Param3 map to FileName, LineNo and ErrorMessage, with the app's
        // versionCode 1 placed between them.
        assertTrue(c.last("JS_ERROR").contains("&FileName=a.js&LineNo=3&versionCode=1&ErrorMessage=x&"));
        assertTrue(c.last("LOGIN_FAIL").contains("&LoginType=zing&ErrorType=net&AccountName=bob&ErrorMessage=m&"));
        // logLoadSuccess(true) is reported as SKIP_UPDATE.
        assertTrue(c.last("LOAD_SUCCESS").contains("&Message=SKIP_UPDATE&"));
    }

    @Test
    public void missingPartnerMetaDataFallsBackToGSN() throws Exception {
        Activity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        // With the GSNTrackerPartnerID entry removed from the app's metadata before init, INSTALL
        // still carries partnerid=GSN.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName())
                .applicationInfo.metaData.remove("GSNTrackerPartnerID");
        new PlatformWrapper(a).initializeGSNTracker(INIT);
        await(1);
        assertTrue(c.last("INSTALL").contains("?partnerid=GSN&appname=game_vn&appOS=Android&appVersion=GSN_1.2_34&"));
    }
}
