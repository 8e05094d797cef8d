/*
 * Exercises customer support as the game reaches it: each test starts GameServer and the host
 * under a new player id, calls CustomerSupportHelper through the host, and checks the help
 * dialog's text, the tickets GameServer's help desk received and the reply notices sent to the
 * game. GameServer keeps tickets for the whole run, so lookups filter by this test's player. The
 * last test starts two attachment downloads from GameServer's /http/ paths and checks the
 * notifications Android shows for them.
 */
package com.cyrator.ralnozo.zq.mi;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.support.SupportConfig;
import com.eldatec.libs.support.SupportManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import game.GameServer;
import game.Host;
import game.Natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J30-J31: customer support as the game calls CustomerSupportHelper, and attachment downloads as Android reports them. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {

    private static final String SUPPORT = "call com.eldatec.bindings.support.CustomerSupportHelper ";
    /**
     * Counts up across tests, so each test runs as its own player and matches only its own
     * tickets.
     */
    private static int players;
    private String player;

    @Before
    public void startGame() throws Exception {
        GameServer.start();
        player = "support-player-" + ++players;
        System.setProperty("game.player.id", player);
        Host.start();
        Host.execute("call com.eldatec.bindings.analytics.AnalyticsHelper finishInit KEY fb");
        Natives.received.clear();
    }

    @After
    public void stopTimers() throws Exception {
        System.clearProperty("game.player.id");
        // Both settings are system properties and would otherwise carry into the next test;
        // without server.config, GameServer's /config answers {}.
        System.clearProperty("server.config");
        Host.execute("activity pause");
    }

    private static String helpScreen(String entryPoint) throws Exception {
        Host.execute(SUPPORT + "showHelp " + entryPoint);
        // Reads the message of the latest alert dialog; String.valueOf turns a missing message
        // into the text null instead of failing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private JSONObject sentTicket() {
        // Waits until a ticket from this player reaches the help desk, then returns the first such
        // ticket.
        Host.await(() -> GameServer.helpTickets.stream().anyMatch(ticket -> ticket.optString("user").equals(player)));
        return GameServer.helpTickets.stream().filter(ticket -> ticket.optString("user").equals(player)).findFirst().orElse(null);
    }

    @Test
    public void helpShowsTheEntryPointAndThePlayerAndSendsATicketWithTheGamesData() throws Exception {
        Host.execute(SUPPORT + "finishInit repo1 origin account");
        // This entry must show up in the ticket's extra object as the string 12.
        Host.execute(SUPPORT + "addExtraDataEntry level 12");
        String screen = helpScreen("shop");
        assertTrue(screen, screen.contains("入口：shop") && screen.contains("玩家：" + player) && screen.contains("还没有提交过问题"));

        Host.execute("click 1");
        JSONObject ticket = sentTicket();
        assertEquals("shop", ticket.getString("subject"));
        assertEquals("12", ticket.getJSONObject("extra").getString("level"));
        // After the short wait, the help screen for another entry point lists the ticket opened
        // from shop.
        Host.execute("wait 200");
        assertTrue(helpScreen("settings").contains("shop"));
    }

    @Test
    public void listenersThatLeaveWhenThePlayerChangesLetTheOthersHearIt() throws Exception {
        PlayerInfo info = PlayerInfo.init(RuntimeEnvironment.getApplication());
        // Two listeners that remove themselves while being notified; the recorder added after them
        // must still be called.
        for (int i = 0; i < 2; i++) {
            info.addListener(new PlayerInfo.PlayerInfoListener() {
                public void onIdHasChanged(String id) { info.removeListener(this); }
            });
        }
        List<String> heard = new ArrayList<>();
        PlayerInfo.PlayerInfoListener recorder = heard::add;
        info.addListener(recorder);
        Host.execute(SUPPORT + "finishInit repo1 origin account");
        // Removed so it does not keep recording after the test.
        info.removeListener(recorder);
        // The id heard is the one set through game.player.id, and it is heard exactly once.
        assertEquals(List.of(player), heard);
    }

    @Test
    public void aReplyIsReportedToTheGameUntilTheHelpScreenShowsIt() throws Exception {
        Host.execute(SUPPORT + "finishInit repo1 origin account");
        helpScreen("shop");
        Host.execute("click 1");
        sentTicket();
        // GameServer answers the new ticket with an updated_at of now but stores one a second
        // later, so after this wait the stored ticket reads as having a newer reply.
        Host.execute("wait 1500");
        Host.execute("activity pause");
        // The pause and resume lead to the game being told of one ticket with a new reply.
        Host.execute("activity resume");
        Host.await(() -> Natives.last("CustomerSupportHelper.onNewIssueReply") != null);
        assertEquals("CustomerSupportHelper.onNewIssueReply(1)", Natives.last("CustomerSupportHelper.onNewIssueReply"));

        // Once the help screen has shown the reply, a further pause and resume report nothing and
        // the marker is gone.
        assertTrue(helpScreen("shop").contains("shop（有新回复）"));
        Natives.received.clear();
        Host.execute("activity pause");
        Host.execute("activity resume");
        Host.execute("wait 500");
        assertNull(Natives.last("CustomerSupportHelper.onNewIssueReply"));
        assertTrue(!helpScreen("shop").contains("有新回复"));
    }

    @Test
    public void theServersSupportSettingsMergeIntoTheDefaults() throws Exception {
        // GameServer's /config serves this JSON, which sets only repoName.
        System.setProperty("server.config", "{\"TFGCustomerSupport\":{\"repoName\":\"remote-repo\"}}");
        Host.execute(SUPPORT + "finishInit repo1 origin account");
        Host.execute("on com.eldatec.bindings.remoteconfig.RemoteConfigHelper.getRemoteConfig forceUpdate");
        // The merged setting is awaited instead of read at once, because it is only in place after
        // the forced update has finished.
        Host.await(() -> "remote-repo".equals(SupportManager.getInstance().getConfig().getRepoName()));
        SupportConfig config = SupportManager.getInstance().getConfig();
        assertEquals("remote-repo", config.getRepoName());
        // A field the server left out keeps its default value, so the remote part is merged in
        // rather than replacing the whole config.
        assertEquals("YOUR_PROXY_USER", config.getProxyUser());
    }

    @Test
    public void aFinishedDownloadPostsCompleteOrErrorAndOpensTheDownloadsList() throws Exception {
        // /http/bytes answers 256 bytes with status 200 and /http/status/404 answers 404, so one
        // download completes and the other fails.
        Host.execute("download http://127.0.0.1:8007/http/bytes first");
        Host.execute("download http://127.0.0.1:8007/http/status/404 second");
        List<String> shown = new ArrayList<>();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification notification : shadowOf(manager).getActiveNotifications()) {
            Notification n = notification.getNotification();
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.getChannelId());
        }
        // Sorted so the check does not depend on the order the notifications are listed in.
        shown.sort(null);
        assertEquals(List.of("first | 下载完成 hs_downloads", "second | 下载出错 hs_downloads"), shown);

        // Opening the first active notification must start the system's downloads list.
        assertTrue(Host.printedBy("notification 0 open").contains("activity started: android.intent.action.VIEW_DOWNLOADS"));
    }
}
