/*
 * Robolectric tests that start the fake game server and host before each test, then drive the app
 * through Host.execute commands and direct library calls. Effects are checked in what the fakes
 * record: Topaz lines, Adjust calls and the server's monitoring uploads. The server's behaviour is
 * steered by JVM-wide system properties, which are cleared after each test. Listener callbacks are
 * collected in heard so their order can be asserted, and asynchronous work is awaited with
 * Host.await on a condition.
 */
package com.cyrator.ralnozo.zq.mi;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.gdpr.OnShouldAskForConsentListener;
import com.eldatec.libs.monitoring.Monitoring;
import com.eldatec.libs.monitoring.MonitoringEventSender;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.RemoteConfigCustomDataType;
import com.eldatec.libs.remoteconfig.UpdateListener;
import com.localytics.android.TopazClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import game.GameServer;
import game.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** J25-J29: analytics, install info, remote config, monitoring and GDPR, as the game and the shell set them up. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    private final List<String> heard = new ArrayList<>();

    /**
     * Recorded Topaz lines are cleared so session and event counts start from zero in each test.
     */
    @Before
    public void startGame() throws Exception {
        GameServer.start();
        Host.start();
        TopazClient.recorded.clear();
    }

    /**
     * System properties outlive the test, so they are reset to keep one test's server behaviour
     * out of the next.
     */
    @After
    public void clearSettings() {
        System.clearProperty("server.config");
        System.clearProperty("server.monitoring.fail");
        System.clearProperty("ads.limit.tracking");
    }

    /**
     * String.valueOf turns a null result into the text "null" rather than failing.
     */
    private static String analytics(String call) throws Exception {
        return String.valueOf(Host.execute("call com.eldatec.bindings.analytics.AnalyticsHelper " + call));
    }

    private static List<String> topaz(String prefix) {
        List<String> found = new ArrayList<>();
        // Walks a copy of the recorded lines and keeps those starting with the prefix; a prefix
        // such as "tagEvent bare" also matches longer event names that begin the same way.
        for (String line : new ArrayList<>(TopazClient.recorded)) {
            if (line.startsWith(prefix)) found.add(line);
        }
        return found;
    }

    @Test
    public void sessionsFollowTheActivityAndQueuedEventsGoOutWhenOneOpens() throws Exception {
        analytics("finishInit KEY fb");
        analytics("mapAttribute player p1");
        // finishInit opened exactly one session.
        assertEquals(1, topaz("openSession").size());
        Host.execute("on com.eldatec.libs.analytics.AnalyticsManager.getInstance sendEvent level_up");
        // The line layout is name, params (null when sent without any), then the attributes
        // header, here the mapped player.
        assertEquals(List.of("tagEvent level_up null header {player=p1}"), topaz("tagEvent level_up"));

        Host.execute("activity pause");
        Host.execute("on com.eldatec.libs.analytics.AnalyticsManager.getInstance sendEvent while_paused");
        // While paused the event is held back instead of sent.
        assertEquals(List.of(), topaz("tagEvent while_paused"));
        analytics("clearAttributes");
        Host.execute("activity resume");
        // Attributes were cleared before resume and the held event goes out with an empty header,
        // so the header is read when the event is sent, not when it was queued.
        assertEquals(List.of("tagEvent while_paused null header {}"), topaz("tagEvent while_paused"));
        // Resuming opened a second session.
        assertEquals(2, topaz("openSession").size());

        analytics("trackAdjustEvent abc123");
        assertTrue(Adjust.recorded.contains("trackEvent abc123 {}"));
    }

    @Test
    public void modifiersEditEventsWithoutParamsAndAnUnmatchedEndEndsNothing() throws Exception {
        analytics("finishInit KEY fb");
        AnalyticsManager manager = AnalyticsManager.getInstance();
        // The modifier adds level to every event, so an event sent without params shows {level=3}
        // instead of null.
        manager.addEventModifier((name, params) -> params.put("level", "3"));
        manager.sendEvent("bare");
        assertEquals(List.of("tagEvent bare {level=3} header {}"), topaz("tagEvent bare"));

        Host.execute("activity pause");
        manager.endSession(com.eldatec.bindings.core.CoreActivity.getInstance());
        // The pause plus the explicit endSession leave a single closeSession, not two.
        assertEquals(1, topaz("closeSession").size());
        Host.execute("activity resume");
        assertEquals(2, topaz("openSession").size());
    }

    @Test
    public void withTopazFalseLeavesTopazOut() {
        Context context = RuntimeEnvironment.getApplication();
        // With Topaz turned off through withTopaz, sending an event records nothing.
        AnalyticsManager manager = AnalyticsManager.init(context, new GDPRHelper.Builder(context).build()).withTopaz(false, true).finishInit();
        manager.sendEvent("x");
        assertEquals(List.of(), TopazClient.recorded);
    }

    @Test
    public void installInfoIsComputedOnThisInstall() throws Exception {
        assertEquals("true", analytics("isFirstRun"));
        String installId = analytics("getFirstInstallId");
        // 36 characters, the length of a UUID written with hyphens, and the same id comes back on
        // a second call.
        assertEquals(36, installId.length());
        assertEquals(installId, analytics("getFirstInstallId"));
        // On a first run the activation and last access dates are equal.
        assertEquals(analytics("getActivationDate"), analytics("getLastAccessDate"));
        assertEquals("", analytics("getAdvertisingId"));
        assertEquals("true", analytics("isFirstInstall"));
    }

    /** A config type of the test's own, as NotificationConfig is one of the notifications library. */
    static class Limits implements RemoteConfigCustomDataType<Limits> {
        Integer max;
        String name;

        @Override
        public void mergeData(Limits other) {
            if (other.max != null) max = other.max;
            if (other.name != null) name = other.name;
        }
    }

    @Test
    public void remoteConfigMergesTheServersAnswerAndKeepsItOnEmptyOrFailedAnswers() throws Exception {
        analytics("finishInit KEY fb");
        RemoteConfig config = RemoteConfig.init(RuntimeEnvironment.getApplication()).withAnalyticsManager(AnalyticsManager.getInstance()).build();
        Limits limits = new Limits();
        limits.max = 5;
        limits.name = "default";
        // Defaults are defined before any update: one custom type and one plain string.
        config.defineDefaultValue("limits", limits);
        config.defineDefaultValue("banner", "none");
        config.registerListener(new UpdateListener() {
            public void onUpdateStarted() { heard.add("started"); }
            public void onUpdateFinished() { heard.add("finished"); }
            public void onUpdateUnnecessary() { heard.add("unnecessary"); }
            public void onUpdateFailed() { heard.add("failed"); }
        });

        // Trace: limits.max goes from 5 to 9, limits.name is absent so stays "default", and banner
        // goes from "none" to "winter".
        System.setProperty("server.config", "{\"limits\":{\"max\":9},\"banner\":\"winter\"}");
        config.forceUpdate();
        // Updates are asynchronous; each reports started, then one outcome.
        Host.await(() -> heard.size() == 2);
        assertEquals(List.of("started", "finished"), heard);
        assertEquals(Integer.valueOf(9), ((Limits) config.getData("limits")).max);
        assertEquals("default", ((Limits) config.getData("limits")).name);
        assertEquals("winter", config.getData("banner"));

        // An empty object still counts as finished, not unnecessary, and leaves all values as they
        // were.
        System.setProperty("server.config", "{}");
        config.forceUpdate();
        Host.await(() -> heard.size() == 4);
        // Text that is not JSON reports failed and keeps the last merged banner.
        System.setProperty("server.config", "not json");
        config.forceUpdate();
        Host.await(() -> heard.size() == 6);
        assertEquals(List.of("started", "finished", "started", "finished", "started", "failed"), heard);
        assertEquals("winter", config.getData("banner"));
        assertNotEquals(0, config.getLastUpdateTime());
    }

    @Test
    public void monitoringUploadsAtSessionEndAndAFailedUploadBlocksNoLaterOne() throws Exception {
        analytics("finishInit KEY fb");
        // Monitoring turns on asynchronously after init, so the test waits for it.
        Host.await(() -> Monitoring.getInstance().isEnable());
        assertTrue(Monitoring.getInstance().isEnable());
        MonitoringEventSender sender = Monitoring.getInstance().createSender("shell", "test", null);

        // The upload made when the activity pauses is made to fail; the fixed wait gives that
        // attempt time to finish.
        System.setProperty("server.monitoring.fail", "true");
        sender.send("first");
        Host.execute("activity pause");
        Host.execute("wait 1500");
        // The server's event count after the failed attempt, the baseline for the next upload.
        int before = GameServer.monitoringEvents.size();

        System.setProperty("server.monitoring.fail", "false");
        Host.execute("activity resume");
        sender.send("second");
        Host.execute("activity pause");
        // Both events arrive after the second pause: the failed first was kept and sent along with
        // the second, in order, each named with the sender's "shell" prefix.
        Host.await(() -> GameServer.monitoringEvents.size() >= before + 2);
        List<String> uploaded = GameServer.monitoringEvents.subList(before, GameServer.monitoringEvents.size());
        assertEquals(2, uploaded.size());
        assertTrue(uploaded.get(0).startsWith("{\"n\":\"shell.first\""));
        assertTrue(uploaded.get(1).startsWith("{\"n\":\"shell.second\""));
    }

    @Test
    public void consentFollowsTheRegionTheTrackingSettingAndTheUsersAnswer() throws Exception {
        GDPRHelper gdpr = GDPRHelper.getInstance();
        gdpr.addListener(new OnShouldAskForConsentListener() {
            public void shouldAskForConsentUpdated(boolean shouldAsk) { heard.add("ask " + shouldAsk); }
            public void gdprConsentStatusUpdated(GDPRHelper.ConsentStatus status) { heard.add("status " + status); }
        });
        // Before any region is set, consent does not apply and no prompt is asked for.
        assertEquals(GDPRHelper.ConsentStatus.NotApplicable, gdpr.getCurrentConsent());
        assertFalse(gdpr.shouldAskForConsent());

        // A German locale makes consent apply: the status becomes Unknown, then asking turns on.
        RuntimeEnvironment.setQualifiers("de-rDE");
        gdpr.onActivityStart(RuntimeEnvironment.getApplication());
        Host.await(() -> heard.size() == 2);
        assertEquals(List.of("status Unknown", "ask true"), heard);
        assertEquals(GDPRHelper.ConsentStatus.Unknown, gdpr.getCurrentConsent());

        // Limited ad tracking makes consent not apply again, with two more callbacks.
        System.setProperty("ads.limit.tracking", "true");
        gdpr.onActivityStart(RuntimeEnvironment.getApplication());
        Host.await(() -> heard.size() == 4);
        assertEquals(GDPRHelper.ConsentStatus.NotApplicable, gdpr.getCurrentConsent());

        // Clearing the limit makes asking return.
        System.setProperty("ads.limit.tracking", "false");
        gdpr.onActivityStart(RuntimeEnvironment.getApplication());
        Host.await(() -> heard.size() == 6);
        assertTrue(gdpr.shouldAskForConsent());
        heard.clear();
        // Two listeners that remove themselves inside their status callback; the grant must still
        // reach the first listener with both events, in order.
        for (int i = 0; i < 2; i++) {
            gdpr.addListener(new OnShouldAskForConsentListener() {
                public void shouldAskForConsentUpdated(boolean shouldAsk) { }
                public void gdprConsentStatusUpdated(GDPRHelper.ConsentStatus status) { gdpr.removeListener(this); }
            });
        }
        gdpr.grantConsent();
        // Grant notifies at once, with no await: status first, then ask.
        assertEquals(List.of("status Granted", "ask false"), heard);
        gdpr.revokeConsent();
        // Revoking gives NotGranted rather than returning to Unknown.
        assertEquals(GDPRHelper.ConsentStatus.NotGranted, gdpr.getCurrentConsent());
    }
}
