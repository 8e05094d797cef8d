/*
 * Drives in-app purchases end to end: each test starts the local GameServer and the game host
 * under a fresh Xiaomi uid, sets how the channel's payment dialog answers and whether the server
 * counts orders paid, then issues the game's purchase call and checks the notification the game
 * receives. GameServer keeps its orders and sessions in static maps for the whole run, so the
 * fresh uid, and with it a fresh rz-prefixed ralnozoId, keeps one test's orders apart from the
 * next test's. The static payment switches are reset after each test.
 */
package com.cyrator.ralnozo.zq.mi;

import com.ralnozo.zqyx.iap.ProductInfo;
import com.ralnozo.zqyx.iap.RalnozoProductResolver;
import com.ralnozo.zqyx.net.CommonApi;
import com.ralnozo.zqyx.net.entity.RalnozoGeneralResponse;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import game.GameServer;
import game.Host;
import game.Natives;
import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J11-J12: purchases through the channel, typed as the game calls RalnozoPayWrapper, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    private static final String GEMS = "com.cyrator.boomforce.gems1";
    /**
     * Raised before every test, so the first test runs as uid 60001 and each later test as the
     * next number.
     */
    private static int accounts = 60000;

    @Before
    public void startGame() throws Exception {
        GameServer.start();
        System.setProperty("mi.uid", String.valueOf(++accounts));
        Host.start();
        Natives.received.clear();
    }

    @After
    public void unpaidAgain() throws Exception {
        // Both switches are static, so a test that turns payment on would otherwise leave it on
        // for the tests after it.
        MiCommplatform.paymentAnswer = MiCommplatform.PAY_FAILED;
        GameServer.channelPaysOrders = false;
        Host.execute("activity pause");
    }

    private void login() throws Exception {
        Host.execute("on getChannelSdk requestLogin");
        Host.await(() -> Natives.last("ChannelSdkWrapper.onLoginFinish") != null);
        // Clearing here leaves only what the purchase itself sends in the received list.
        Natives.received.clear();
    }

    private void purchase(String productId) throws Exception {
        Host.execute("call com.ralnozo.zqyx.iap.RalnozoPayWrapper requestPurchaseJNI " + productId + " p1");
    }

    /** Waits (at most about a minute) until the game hears how the purchase ended. */
    private String result() {
        // Tries the wait up to three times and stops as soon as a purchase notification has
        // arrived.
        for (int i = 0; i < 3 && Natives.last("RalnozoPayWrapper.notifyPurchase") == null; i++) {
            Host.await(() -> Natives.last("RalnozoPayWrapper.notifyPurchase") != null);
        }
        return Natives.last("RalnozoPayWrapper.notifyPurchase");
    }

    @Test
    public void anUnpaidPurchaseFailsAndOneBeforeLoginIsCancelled() throws Exception {
        purchase(GEMS);
        assertEquals("RalnozoPayWrapper.notifyPurchaseCancelled(\"" + GEMS + "\")", Natives.received.get(0));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        login();
        purchase(GEMS);
        // Logged in now, but paymentAnswer is still PAY_FAILED from the reset, so the channel
        // payment fails.
        assertEquals("RalnozoPayWrapper.notifyPurchaseFailure(\"渠道支付失败\")", Natives.last("RalnozoPayWrapper"));

        purchase("no.such.product");
        // GameServer's preorder finds no such id in its catalogue and answers error 2001, and its
        // message is what the game reports.
        assertEquals("RalnozoPayWrapper.notifyPurchaseFailure(\"商品不存在\")", Natives.last("RalnozoPayWrapper"));
    }

    @Test
    public void aPaidPurchaseSucceedsOnceTheServerHasTheOrderPaid() throws Exception {
        MiCommplatform.paymentAnswer = 0;
        GameServer.channelPaysOrders = true;
        login();
        purchase(GEMS);
        // The order id is matched by pattern because GameServer counts orders across every test in
        // the run.
        assertTrue(result(), result().matches("RalnozoPayWrapper.notifyPurchaseSuccess\\(\"" + GEMS + "\", \"ORDER[0-9]+\", \"aaa\", false\\)"));
    }

    @Test
    public void aPaymentTheUserCancelsIsCancelled() throws Exception {
        MiCommplatform.paymentAnswer = -18004;
        login();
        purchase(GEMS);
        assertEquals("RalnozoPayWrapper.notifyPurchaseCancelled(\"" + GEMS + "\")", Natives.last("RalnozoPayWrapper"));
    }

    @Test
    public void theServersCatalogueNamesProductsById() throws Exception {
        // Loads the catalogue from GameServer's getProducts, where gems1 is listed at 600 cents,
        // shown here as ￥6.00.
        Host.execute("call com.ralnozo.zqyx.iap.RalnozoPayWrapper finishInitJNI true \"\"");
        ProductInfo gems = RalnozoProductResolver.INSTANCE.findProductById(GEMS);
        assertEquals("一捧宝石", gems.getName());
        assertEquals("￥6.00", gems.getPrice());
        assertNull(RalnozoProductResolver.INSTANCE.findProductById("no.such.product"));
    }

    @Test
    public void thePollGivesUpOnAnUnpaidOrderAndReportsAServerOrNetworkError() throws Exception {
        MiCommplatform.paymentAnswer = 0;
        login();
        purchase(GEMS);
        // The channel payment succeeds, but channelPaysOrders is false, so every paymentResult
        // poll gets error 2009 until the poll gives up.
        assertEquals("RalnozoPayWrapper.notifyPurchaseFailure(\"订单未支付\")", result());

        // The callbacks add to this list while the await lambdas read it.
        List<String> errors = new CopyOnWriteArrayList<>();
        // No order named NO-ORDER exists, so the server answers error 2008.
        CommonApi.INSTANCE.loopFetchingPayResult("NO-ORDER", response -> collect(errors, response));
        Host.await(() -> errors.size() == 1);
        Host.execute("on getChannelSdk setRalnoZoLoginHost 127.0.0.2");
        CommonApi.INSTANCE.loopFetchingPayResult("ORDER1", response -> collect(errors, response));
        Host.await(() -> errors.size() == 2);
        com.cyrator.ralnozo.zq.common.CommonApi.INSTANCE.loopFetchingPayResult("ORDER1", response -> collect(errors, response));
        Host.await(() -> errors.size() == 3);
        assertEquals(List.of("订单不存在", "无法连接服务器，请检查网络", "无法连接服务器，请检查网络"), errors);
    }

    /**
     * Returns Unit because the callback is a Kotlin function whose result type is Unit.
     */
    private static Unit collect(List<String> errors, RalnozoGeneralResponse response) {
        errors.add(response.getErrorMessage());
        return Unit.INSTANCE;
    }
}
