/*
 * Exercises the channel account calls the game makes on getChannelSdk: login, saved ids, logout,
 * exit, real-name verification, anti-addiction state and alerts, and the consume amount. Results
 * are read both from return values and from the native callbacks collected in Natives.received.
 * The channel login is steered by system properties: mi.uid picks the account and mi.age its age,
 * and both are set before Host.start in each test. Every test gets a fresh numeric uid, so state
 * the server kept for an earlier account cannot leak in. server.visitor.minutes is set by one test
 * and cleared after every test.
 */
package com.cyrator.ralnozo.zq.mi;

import android.os.Looper;

import com.lorroria.channelsdk.net.XiaomiApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import game.Host;
import game.Natives;
import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4-J9: the Xiaomi account jobs, typed as the game calls ChannelSdkWrapper, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChannelAccountJobsTest {

    /**
     * Shared by all tests in the JVM and incremented before use, so the first test gets 50001 and
     * each later test the next number.
     */
    private static int accounts = 50000;
    private GameActivity activity;
    private String uid;

    @Before
    public void startGame() throws Exception {
        game.GameServer.start();
        uid = String.valueOf(++accounts);
        // The login path reads this property, so it must be set before login; a test may change it
        // mid-test for its later logins.
        System.setProperty("mi.uid", uid);
        System.setProperty("mi.age", "0");
        activity = Host.start();
        // Startup callbacks are dropped so each test sees only the callbacks it causes.
        Natives.received.clear();
    }

    @After
    public void stopTimers() throws Exception {
        // Pausing stops the timers started while the game was resumed. The property is cleared so
        // later tests run without this file's override.
        Host.execute("activity pause");
        System.clearProperty("server.visitor.minutes");
    }

    /**
     * Each call is a method name plus space-separated arguments, sent to the object that
     * getChannelSdk returns.
     */
    private Object on(String call) throws Exception {
        return Host.execute("on getChannelSdk " + call);
    }

    /** Logs in and waits (at most 5 s) until the game hears how it ended. */
    private void login() throws Exception {
        // Login is asynchronous and onLoginFinish arrives later. Its argument gives the outcome: 1
        // in the successful tests, 3 for a uid the server gives no id.
        on("requestLogin");
        Host.await(() -> Natives.last("ChannelSdkWrapper.onLoginFinish") != null);
    }

    @Test
    public void firstLoginChangesTheIdAndTheSameIdAgainRefreshes() throws Exception {
        login();
        // A first login raises onRalnozoIdChange before onLoginFinish(1). The saved id is rz plus
        // the uid, so uid 50001 gives rz50001.
        assertEquals(List.of("ChannelSdkWrapper.onRalnozoIdChange()", "ChannelSdkWrapper.onLoginFinish(1)"), Natives.received.subList(0, 2));
        assertEquals("rz" + uid, on("getSavedRalnozoId"));

        Natives.received.clear();
        login();
        // Logging in again with the same id reports the finish first, then refreshAccountView, and
        // no id change.
        assertEquals(List.of("ChannelSdkWrapper.onLoginFinish(1)", "ChannelSdkWrapper.refreshAccountView()"), Natives.received.subList(0, 2));
        assertFalse(Natives.received.contains("ChannelSdkWrapper.onRalnozoIdChange()"));
    }

    @Test
    public void aLoginWithoutRalnozoIdOrWithAFailedXiaomiLoginSavesNothing() throws Exception {
        // A uid that yields no ralnozo id ends login with code 3 and nothing else.
        System.setProperty("mi.uid", "not-a-xiaomi-uid");
        login();
        assertEquals(List.of("ChannelSdkWrapper.onLoginFinish(3)"), Natives.received);

        Natives.received.clear();
        // With mi.uid blank, no callback arrives at all and the saved id stays empty.
        System.setProperty("mi.uid", "");
        on("requestLogin");
        assertEquals(List.of(), Natives.received);
        assertEquals("", on("getSavedRalnozoId"));
    }

    @Test
    public void accountStateIsSavedRestoredOnTheNextStartAndClearedByLogout() throws Exception {
        login();
        // Logging in alone is not enough: isLogged turns true only once a player id has been
        // saved.
        assertEquals(false, on("isLogged"));
        on("savePlayerId p1");
        assertEquals(true, on("isLogged"));
        assertEquals("p1", on("getSavedPlayerId"));
        // The user name is xm plus the uid.
        assertEquals("xm" + uid, on("getUserName"));
        assertEquals(false, on("isVisitor"));
        assertEquals(false, on("canLogoutFromGame"));

        // A second start reads back the saved ralnozo id but not the player id.
        Host.start();
        assertEquals("rz" + uid, on("getSavedRalnozoId"));
        assertEquals("", on("getSavedPlayerId"));

        on("requestLogout");
        assertEquals("", on("getSavedRalnozoId"));
        assertEquals(false, on("isLogged"));
    }

    @Test
    public void exitFinishesTheActivityOnceXiaomiConfirms() throws Exception {
        // requestExitGame answers true, and the activity is already finishing when it returns.
        assertEquals(true, on("requestExitGame"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void realNameVerificationReachesTheWrapperAndTheGame() throws Exception {
        login();
        // The account is unverified right after login. showRealNameView verifies it and makes the
        // game refresh its account view.
        assertEquals(false, on("hasRealNameAuth"));
        Natives.received.clear();
        on("showRealNameView");
        assertEquals(true, on("hasRealNameAuth"));
        assertTrue(Natives.received.contains("ChannelSdkWrapper.refreshAccountView()"));

        Natives.received.clear();
        // openPlayerCenter returns null and sends no callback.
        assertNull(on("openPlayerCenter"));
        assertEquals(List.of(), Natives.received);
    }

    @Test
    public void aFailedRealNameLookupAnswersOnTheMainThreadAndAnUninitialisedSdkShowsNoView() throws Exception {
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        // Calls the lookup directly and expects it to fail. The callback records whether it got
        // null while running on the main looper.
        XiaomiApi.INSTANCE.fetchRealNameInfo("app", "secret", uid, "", info -> {
            onMainThread.add(info == null && Looper.myLooper() == Looper.getMainLooper());
            return Unit.INSTANCE;
        });
        // The callback is posted rather than run inline, so the test waits for it before checking.
        Host.await(() -> !onMainThread.isEmpty());
        assertEquals(List.of(true), onMainThread);

        // With the SDK's platform class forgotten, showRealNameView shows nothing and verification
        // stays false.
        Host.forget("com.xiaomi.gamecenter.sdk.MiCommplatform");
        on("showRealNameView");
        assertEquals(false, on("hasRealNameAuth"));
    }

    @Test
    public void antiAddictionUploadsWhileResumedAndRealNameVerificationEndsTheVisitorLimit() throws Exception {
        System.setProperty("server.visitor.minutes", "1");
        login();
        // The state is -1 before any upload. After 3 s of resumed play, the upload yields state 1,
        // one visitor minute counted and no minor time.
        assertEquals(-1, on("getAntiAddictionRawState"));
        Host.execute("wait 3000");
        assertEquals(1, on("getAntiAddictionRawState"));
        assertEquals(1, on("getVisitorPlayedTotal"));
        assertEquals(0, on("getMinorPlayedToday"));
        assertEquals(0, on("getMinorPlayTimeLeft"));
        assertTrue(Natives.received.contains("ChannelSdkWrapper.refreshAccountView()"));

        // While paused nothing is uploaded, so the state stays at -1 after verification until the
        // game resumes.
        Host.execute("activity pause");
        on("showRealNameView");
        Host.execute("wait 3000");
        assertEquals(-1, on("getAntiAddictionRawState"));
        // Resuming restarts the uploads that the pause stopped.
        Host.execute("activity resume");
        Host.execute("wait 3000");
        // Verified at 18: the next upload is an adult's.
        assertEquals(0, on("getAntiAddictionRawState"));
        assertEquals(0, on("getVisitorPlayedTotal"));
    }

    @Test
    public void eachLimitedStateShowsItsAlertAndOthersShowNone() throws Exception {
        // Expected titles for raw states -1 to 3, indexed by raw + 1: states -1 and 0 show no
        // dialog, 1 shows the first title, and 2 and 3 the second.
        String[] titles = {null, null, "实名登记", "防沉迷限制", "防沉迷限制"};
        for (int raw = -1; raw <= 3; raw++) {
            // Reset so getLatestAlertDialog can only report the dialog of this state.
            ShadowAlertDialog.reset();
            on("showAntiAddictionAlert " + raw + " false");
            android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(titles[raw + 1], dialog == null ? null : shadowOf(dialog).getTitle().toString());
            if (dialog != null) {
                // Dismissed so the next state starts without an open dialog.
                dialog.dismiss();
            }
        }
        ShadowAlertDialog.reset();
        // A state outside -1 to 3 shows nothing.
        on("showAntiAddictionAlert 7 false");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Natives.received.clear();
        // With the second argument true, a limited state shows no alert and refreshes the account
        // view instead.
        on("showAntiAddictionAlert 1 true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Natives.received.contains("ChannelSdkWrapper.refreshAccountView()"));
    }

    @Test
    public void consumeAmountComesFromTheServerOrItsError() throws Exception {
        on("fetchConsumeAmount");
        // Before login the call fails with false, 0.0 and an error message; the prefix passed to
        // Natives.last matches onFetchedConsumeAmount.
        assertEquals("ChannelSdkWrapper.onFetchedConsumeAmount(false, 0.0, \"缺少ralnozoId\")", Natives.last("ChannelSdkWrapper.onFetched"));
        login();
        on("fetchConsumeAmount");
        // After login the call succeeds with 0.0 and an empty message; neither outcome closes the
        // activity.
        assertEquals("ChannelSdkWrapper.onFetchedConsumeAmount(true, 0.0, \"\")", Natives.last("ChannelSdkWrapper.onFetched"));
        assertFalse(activity.isFinishing());
    }
}
