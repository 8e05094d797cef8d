/*
 * Checks the shell from the game's side: each test starts the activity through the host, then
 * calls the Java entry points the way native code would and compares what they return or what the
 * game is told. The received-message list is cleared before the start, so assertions also see the
 * startup messages.
 */
package com.cyrator.ralnozo.zq.mi;

import com.adjust.sdk.Adjust;
import com.eldatec.libs.jni.CoreActivity;
import com.ralnozo.zqyx.net.CommonApiKt;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import game.Host;
import game.Natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** J1-J3 and J10: the shell started as Android starts it, called as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    private GameActivity activity;

    @Before
    public void startGame() {
        Natives.received.clear();
        activity = Host.start();
    }

    @Test
    public void startBuildsEveryWrapperAndInitsTheChannelSdk() throws Exception {
        // The bindings CoreActivity must hand out the activity the host started.
        assertSame(activity, com.eldatec.bindings.core.CoreActivity.getInstance());
        assertNotNull(MiCommplatform.getInstance());
        // Each name is a static getter on the jni CoreActivity, called by reflection; the name is
        // also the assertion message, so a null result says which wrapper is missing.
        for (String getter : new String[]{"getNetwork", "getNtpPool", "getHttpClient", "getPlayerKeychain", "getChannelSdk",
                "getRalnozoPayWrapper", "getThinkingDataWrapper", "getHelpShiftWrapper", "getAdjustManagerWrapper",
                "getAdProviderByteDanceWrapper"}) {
            assertNotNull(getter, CoreActivity.class.getMethod(getter).invoke(null));
        }
        assertTrue(Natives.received.contains("ChannelSdkWrapper.getNativeRalnozoLoginHost()"));
        assertTrue(Natives.received.contains("ChannelSdkWrapper.onChannelSdkInitResult(\"\")"));
        assertEquals("http://127.0.0.1:8007", CommonApiKt.getPAY_URL());
    }

    @Test
    public void lifecycleReachesTheRegisteredCallbacksAndAdjust() throws Exception {
        List<String> calls = new ArrayList<>();
        com.eldatec.bindings.core.CoreActivity.registerToOnPause(() -> calls.add("pause"));
        com.eldatec.bindings.core.CoreActivity.registerToOnResume(() -> calls.add("resume"));
        com.eldatec.bindings.core.CoreActivity.registerToActivityResult((request, result, data) -> calls.add("result " + request + " " + result));

        Host.execute("activity pause");
        Host.execute("activity resume");
        // Request code 7 with result -1, which is Activity.RESULT_OK, must reach the registered
        // result callback as given.
        Host.execute("activity result 7 -1");
        Host.execute("activity newintent rz://gift/1");

        // The new intent is not among the callbacks; its deep link must reach Adjust instead.
        assertEquals(List.of("pause", "resume", "result 7 -1"), calls);
        assertTrue(Adjust.recorded.contains("appWillOpenUrl rz://gift/1"));
    }

    @Test
    public void deviceQueries() throws Exception {
        assertEquals(false, Host.execute("call com.eldatec.libs.jni.CoreActivity isTablet"));
        // The temp directory is the cache directory with a trailing slash.
        assertEquals(activity.getCacheDir().getAbsolutePath() + "/", Host.execute("call com.eldatec.libs.jni.CoreActivity getTempDirectory"));
        assertEquals(android.os.Build.MODEL, Host.execute("call com.eldatec.libs.jni.CoreActivity getDeviceModel"));
        assertEquals("xiaomi", Host.execute("call com.eldatec.libs.jni.CoreActivity getFlavor"));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void anExtraLargeScreenIsATablet() throws Exception {
        assertEquals(true, Host.execute("call com.eldatec.libs.jni.CoreActivity isTablet"));
    }

    @Test
    public void settingsForTheGame() throws Exception {
        assertEquals("http://app.mi.com/details?id=com.cyrator.ralnozo.zq.mi", Host.execute("on getChannelSdk getUpdateUrl"));
        assertEquals("xiaomi", Host.execute("on getChannelSdk getChannel"));
        assertEquals(true, Host.execute("on getChannelSdk isAntiAddictionHandledInChannel"));

        Host.execute("on getChannelSdk setRalnoZoLoginHost login.example");
        // The given host replaces the one in the pay URL, and the port stays 8007.
        assertEquals("http://login.example:8007", CommonApiKt.getPAY_URL());
        // Set back so the pay URL no longer names login.example, as the next assertion checks.
        Host.execute("on getChannelSdk setRalnoZoLoginHost 127.0.0.1");
        assertFalse(CommonApiKt.getPAY_URL().contains("login.example"));
    }
}
