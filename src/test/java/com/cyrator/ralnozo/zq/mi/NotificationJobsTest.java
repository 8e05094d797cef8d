/*
 * Drives NotificationsHelper commands and lets Robolectric's shadow AlarmManager and
 * NotificationManager play Android's part, reading scheduled alarms and posted notifications back
 * from them. Setup forgets the notification library's singletons, sets a server config with
 * retention days 1 and 3, starts the game and finishes analytics init. init then finishes the
 * helper and forces a remote config fetch, waiting until the two retention alarms exist. From that
 * base of two alarms, each test schedules, fires, opens, clears or reboots, then checks alarm
 * counts, shown notifications and the Notification events that TopazClient records.
 */
package com.cyrator.ralnozo.zq.mi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.service.notification.StatusBarNotification;

import com.localytics.android.TopazClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import game.GameServer;
import game.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19-J24: local and push notifications, typed as the game calls NotificationsHelper, with Android delivering alarms and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    private static final String HELPER = "call com.eldatec.bindings.notifications.NotificationsHelper ";

    @Before
    public void startGame() throws Exception {
        GameServer.start();
        // Each test is a fresh install: the library's singletons of an earlier test are forgotten.
        Host.forget("com.eldatec.libs.notifications.NotificationManager");
        Host.forget("com.eldatec.libs.notifications.NotificationAnalytics");
        Host.forget("com.eldatec.libs.notifications.NotificationState");
        // The config the server serves: retention on days 1 and 3, which gives the two alarms init
        // waits for, plus a title and a message.
        System.setProperty("server.config", "{\"TFGNotifications\":{\"retentionDays\":[1,3],\"retentionTitle\":\"想念你\",\"retentionMessages\":[\"回来看看吧\"]}}");
        Host.start();
        Host.execute("call com.eldatec.bindings.analytics.AnalyticsHelper finishInit KEY fb");
        TopazClient.recorded.clear();
    }

    @After
    public void stopTimers() throws Exception {
        // Cleared so later tests get no retention config.
        System.clearProperty("server.config");
        Host.execute("activity pause");
    }

    private static void init() throws Exception {
        // The last argument is the title used when a scheduled notification's own title is empty,
        // as n2 shows in the alarm test.
        Host.execute(HELPER + "finishInit p1 ZQ 12345 战区英雄");
        // The game's one remote config outlives a test: it fetches the retention settings again.
        Host.execute("on com.eldatec.bindings.remoteconfig.RemoteConfigHelper.getRemoteConfig forceUpdate");
        // Waits until both retention alarms are scheduled; tests count any further alarms from
        // this base of 2.
        Host.await(() -> alarms().size() == 2);
    }

    /**
     * Time left until each alarm, in ms, sorted ascending, so short test alarms come first and the
     * day-3 alarm comes last.
     */
    private static List<Long> alarms() {
        List<Long> in = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            in.add(alarm.getTriggerAtMs() - System.currentTimeMillis());
        }
        in.sort(null);
        return in;
    }

    private static List<String> shown() {
        List<String> shown = new ArrayList<>();
        for (StatusBarNotification notification : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getActiveNotifications()) {
            Notification n = notification.getNotification();
            // Each entry is "title | text", then the channel id, then whether the small icon is
            // the app's icon resource.
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " " + n.getChannelId() + " " + (n.getSmallIcon().getResId() == R.drawable.icon));
        }
        return shown;
    }

    private static List<String> topaz(String prefix) {
        List<String> found = new ArrayList<>();
        // Reads a snapshot of the recorded lines.
        for (String line : new ArrayList<>(TopazClient.recorded)) {
            if (line.startsWith("tagEvent " + prefix)) found.add(line);
        }
        return found;
    }

    @Test
    public void finishInitSchedulesTheRetentionNotificationsOfTheConfig() throws Exception {
        init();
        List<Long> in = alarms();
        // The delays must match 1 and 3 days to within 5 s.
        assertEquals(TimeUnit.DAYS.toMillis(1), in.get(0), 5000);
        assertEquals(TimeUnit.DAYS.toMillis(3), in.get(1), 5000);
    }

    @Test
    public void aScheduledNotificationIsPostedWithTheAppIconWhenItsAlarmFires() throws Exception {
        init();
        Host.execute(HELPER + "scheduleLocalNotification n1 标题 你好 1000");
        Host.execute(HELPER + "scheduleLocalNotification n2 \"\" 世界 2000");
        // Two retention alarms plus those for n1 and n2.
        assertEquals(4, alarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Every alarm's PendingIntent must carry FLAG_IMMUTABLE.
            assertTrue("Android 12+ needs a mutability flag", (shadowOf(alarm.operation).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        }
        Host.execute("wait 2500");
        // After 2.5 s both have fired. n2's empty title is replaced by the app name given to
        // finishInit, and only the retention alarms remain.
        assertEquals(List.of("标题 | 你好 GENERAL_GAME_NOTIFICATIONS true", "战区英雄 | 世界 GENERAL_GAME_NOTIFICATIONS true"), shown());
        assertEquals(2, alarms().size());
    }

    @Test
    public void clearingCancelsShownAndScheduledNotifications() throws Exception {
        init();
        Host.execute(HELPER + "scheduleLocalNotification n1 标题 你好 1000");
        // n2 is due in 100 s, so after 1.5 s only n1 is shown.
        Host.execute(HELPER + "scheduleLocalNotification n2 later 稍后 100000");
        Host.execute("wait 1500");
        assertEquals(1, shown().size());

        // Clearing removes the shown notification and every alarm, including the retention ones.
        Host.execute(HELPER + "clearLocalNotifications");
        assertEquals(List.of(), shown());
        assertEquals(List.of(), alarms());
    }

    @Test
    public void openingANotificationRecordsItAndOpensTheGameAndDismissingRecordsIt() throws Exception {
        init();
        Host.execute(HELPER + "scheduleLocalNotification n1 标题 你好 100");
        Host.execute(HELPER + "scheduleLocalNotification n2 其二 再见 100");
        Host.execute("wait 500");
        // Both posted notifications are recorded as received.
        assertEquals(2, topaz("NotificationReceived").size());

        // Opening index 0 (n1) starts GameActivity with the notification info extra. Afterwards
        // index 0 is n2, which the dismiss below records.
        String opened = Host.printedBy("notification 0 open");
        assertTrue(opened, opened.contains("activity started: GameActivity with [com.eldatec.libs.notifications.extra.notification_info]"));
        assertTrue(topaz("NotificationAccepted").get(0).contains("Id=n1"));
        Host.execute("notification 0 dismiss");
        assertTrue(topaz("NotificationDismissed").get(0).contains("Id=n2"));
        // Neither notification remains shown.
        assertEquals(List.of(), shown());
    }

    @Test
    public void onlyTheCodeGivenLosesItsSchedules() throws Exception {
        init();
        Host.execute(HELPER + "scheduleLocalNotification n1 标题 你好 100000");
        Host.execute(HELPER + "scheduleLocalNotification n2 其二 再见 200000");
        // Only n1's alarm is removed: 2 retention alarms plus n2 make 3, and the nearest, at 200
        // s, is n2's.
        Host.execute("on com.eldatec.libs.notifications.NotificationManager.getInstance clearSchedules n1");
        assertEquals(3, alarms().size());
        assertEquals(200000, alarms().get(0), 5000);
    }

    @Test
    public void aRebootReschedulesWhatIsStillDueButNotWhatFiredAndLeavesInitToTheGame() throws Exception {
        init();
        Host.execute(HELPER + "scheduleLocalNotification n1 标题 你好 1000");
        Host.execute(HELPER + "scheduleLocalNotification n2 later 稍后 600000");
        Host.execute("wait 1500");
        // Kept to check that a boot broadcast in a running process does not replace the manager.
        Object running = com.eldatec.libs.notifications.NotificationManager.getInstance();

        Host.execute("broadcast android.intent.action.BOOT_COMPLETED");
        assertSame(running, com.eldatec.libs.notifications.NotificationManager.getInstance());
        // n1 has already fired, so only n2 and the two retention alarms remain.
        assertEquals(3, alarms().size());

        // A reboot ends the process: the next one's rescheduler runs before the game starts the manager.
        Host.forget("com.eldatec.libs.notifications.NotificationManager");
        Host.forget("com.eldatec.libs.notifications.NotificationAnalytics");
        // With the singletons gone, the boot broadcast still leaves 3 alarms, with n2 the nearest
        // at 600 s.
        Host.execute("broadcast android.intent.action.BOOT_COMPLETED");
        assertEquals(3, alarms().size());
        assertEquals(600000, alarms().get(0), 5000);
        // The game's own finishInit after the reboot leaves 2 alarms.
        Host.execute(HELPER + "finishInit p1 ZQ 12345 战区英雄");
        assertEquals(2, alarms().size());
    }

    @Test
    public void enablingPushRegistersTheTokenAndAMessageIsShown() throws Exception {
        init();
        Host.execute(HELPER + "enablePushNotification player-9");
        // Registration is asynchronous, so the test waits until the server holds player-9 against
        // a token.
        Host.await(() -> GameServer.pushRegistrations.containsValue("player-9"));
        assertTrue(GameServer.pushRegistrations.containsValue("player-9"));

        // Delivers a push whose data has a title and a body; it is shown on the general channel
        // with the app icon.
        Host.execute("call com.google.android.gms.gcm.GcmListenerService deliver activity sender title=推送,body=来玩");
        assertEquals(List.of("推送 | 来玩 GENERAL_GAME_NOTIFICATIONS true"), shown());
    }

    @Test
    public void aMessageBeforeAnyConfigIsRecordedAndNotShown() throws Exception {
        // No config exists before init, so the message is not shown, yet one NotificationReceived
        // event is found once init has run.
        Host.execute("call com.google.android.gms.gcm.GcmListenerService deliver activity sender title=推送");
        assertEquals(List.of(), shown());
        init();
        assertEquals(1, topaz("NotificationReceived").size());
    }
}
