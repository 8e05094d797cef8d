/*
 * Checks the HTTP client, player keychain, alert views, the ad provider without its SDK, and two
 * analytics helpers as the game calls them. Each call is a Host.execute command line, and results
 * come back as return values or as native callbacks in Natives.received, which is cleared after
 * startup. HTTP tests go through the http helper, which waits for notifyResponse and then clears
 * the list, so each request reads only its own answer.
 */
package com.cyrator.ralnozo.zq.mi;

import com.adjust.sdk.Adjust;
import com.gameanalytics.sdk.GameAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import game.Host;
import game.Natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J13-J17: the JNI services the game calls, as it calls them. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesJobsTest {

    /**
     * Base URL on the local game server; a path that already starts with http is used as it is.
     */
    private static final String SERVER = "http://127.0.0.1:8007/http/";

    @Before
    public void startGame() throws Exception {
        game.GameServer.start();
        Host.start();
        Natives.received.clear();
    }

    /** Sends one request as the game does and returns what the game was told. */
    private String http(String call, String path, String body, int callbackId) throws Exception {
        // The argument order is method, URL, body, header X-Game=1, then 5, the callback id and 3.
        // The response ends with the callback id and 3, as ", 4, 3)" shows.
        Host.execute("on getHttpClient " + call + " " + (path.startsWith("http") ? path : SERVER + path) + " " + body + " X-Game=1 5 " + callbackId + " 3");
        Host.await(() -> Natives.last("HttpClientWrapper.notifyResponse") != null);
        String response = Natives.last("HttpClientWrapper.notifyResponse");
        // Cleared so the next http call waits for its own response and not this one.
        Natives.received.clear();
        return response;
    }

    @Test
    public void httpRequestsReachTheServerAndTheGameGetsItsAnswer() throws Exception {
        // The echo path answers with the method, query and body, "POST a=1 hi there", plus a
        // header value beginning path=echo;echo=.
        String got = http("postAsync", "echo?a=1", "\"hi there\"", 4);
        assertTrue(got, got.startsWith("HttpClientWrapper.notifyResponse(200, \"POST a=1 hi there\", "));
        assertTrue(got, got.contains("\"OK\", \"path=echo;echo=") && got.endsWith(", 4, 3)"));
        // HEAD gets status 200 with an empty body.
        assertTrue(http("headAsync", "echo", "null", 5).startsWith("HttpClientWrapper.notifyResponse(200, \"\", "));
    }

    @Test
    public void aRedirectIsFollowedToTheLocationItNames() throws Exception {
        // The target is URL-encoded in the query, and %3F and %3D decode to ? and =, so the
        // followed request is GET /http/echo?b=2.
        String got = http("getAsync", "redirect?to=/http/echo%3Fb%3D2", "null", 6);
        assertTrue(got, got.startsWith("HttpClientWrapper.notifyResponse(200, \"GET b=2 \", "));
    }

    @Test
    public void aBinaryBodyReachesTheGameByteForByte() throws Exception {
        // The expected body is 0x followed by every byte value from 0 to 255 as two lowercase hex
        // digits, 514 characters in all.
        StringBuilder hex = new StringBuilder("0x");
        for (int i = 0; i < 256; i++) {
            hex.append(String.format("%02x", i));
        }
        assertTrue(http("getAsync", "bytes", "null", 7).startsWith("HttpClientWrapper.notifyResponse(200, " + hex + ", "));
    }

    @Test
    public void errorStatusesAndUnreachableHostsReachTheGameAsSuch() throws Exception {
        // Error statuses pass through together with their body.
        assertTrue(http("getAsync", "status/503", "null", 8).startsWith("HttpClientWrapper.notifyResponse(503, \"status 503\", "));
        assertTrue(http("getAsync", "nothing", "null", 9).startsWith("HttpClientWrapper.notifyResponse(404, "));
        String refused = http("getAsync", "http://localhost:1/x", "null", 10);
        // A refused connection on port 1 gives status 0, an empty body, {} for headers and a
        // message starting with "Client failure: ".
        assertTrue(refused, refused.startsWith("HttpClientWrapper.notifyResponse(0, \"\", \"{}\", \"Client failure: "));
    }

    @Test
    public void theKeychainKeepsOneIdPerSkuUntilReset() throws Exception {
        // setPlayerId returns true. Ids are kept per sku, so sku2 has none.
        assertEquals(true, Host.execute("on getPlayerKeychain setPlayerId p-9 sku1"));
        assertEquals("p-9", Host.execute("on getPlayerKeychain getPlayerPrivateId sku1"));
        assertEquals("", Host.execute("on getPlayerKeychain getPlayerPrivateId sku2"));
        // The id survives a restart, and resetPlayerId removes it for that sku only.
        Host.start();
        assertEquals("p-9", Host.execute("on getPlayerKeychain getPlayerPrivateId sku1"));
        Host.execute("on getPlayerKeychain resetPlayerId sku1");
        assertEquals("", Host.execute("on getPlayerKeychain getPlayerPrivateId sku1"));
    }

    @Test
    public void anAlertReportsTheClickedButtonUnderTheIdThatShowReturned() throws Exception {
        // Buttons are comma-separated. Clicking index 2 reports the id that show returned,
        // together with that index.
        Object first = Host.execute("call com.eldatec.libs.jni.AlertViewWrapperJNI show Msg Title No,Yes,Later true 0");
        Host.execute("click 2");
        assertEquals(List.of("AlertViewWrapperJNI.dismissed(\"" + first + "\", 2)"), Natives.received);

        Natives.received.clear();
        Object second = Host.execute("call com.eldatec.libs.jni.AlertViewWrapperJNI show Msg \"\" OK true 0");
        // Ids are decimal strings, each one more than the one before.
        assertEquals(Long.parseLong((String) first) + 1, Long.parseLong((String) second));
        Host.execute("click 0");
        assertEquals(List.of("AlertViewWrapperJNI.dismissed(\"" + second + "\", 0)"), Natives.received);
    }

    @Test
    public void withoutAnAdSdkTheDummyAnswersAndTellsTheGameNothing() throws Exception {
        // With no ad SDK, loadAd returns null, showAd returns false, and no callback reaches the
        // game.
        Host.execute("on getAdProviderByteDanceWrapper setSlotIdAndUserId slot1 user1 42");
        assertNull(Host.execute("on getAdProviderByteDanceWrapper loadAd"));
        assertEquals(false, Host.execute("on getAdProviderByteDanceWrapper showAd"));
        assertEquals(List.of(), Natives.received);
    }

    @Test
    public void shellAnalyticsReachTheSdkStandIns() throws Exception {
        Host.execute("call com.eldatec.libs.jni.util.GameAnalyticsHelper logLoginFailed \"bad session\"");
        Host.execute("call com.eldatec.libs.jni.util.AdjustHelper logAdjustPayingSuccessEvent 600");
        // GameAnalytics records the login failure as an Info error. Adjust receives 600 as 6.0
        // CNY, that is, the value divided by 100.
        assertTrue(GameAnalytics.recorded.contains("error Info bad session"));
        assertTrue(Adjust.recorded.contains("trackEvent mtij8c {} 6.0 CNY"));
    }
}
