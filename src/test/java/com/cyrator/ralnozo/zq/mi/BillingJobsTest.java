/*
 * Drives the game's billing entry points through Host.execute command lines, the way native code
 * calls IAPHelper, and checks three things: what reaches the game in Natives.received, what
 * TopazClient records, and what the PlayStore holds. Each test starts from a fresh game whose
 * helper has been forgotten. Tests that need a working store call startBilling, which opens the
 * PlayStore once per test instance, registers two products, finishes init with the store's signing
 * key and waits until isStartedJNI answers true. Purchases are answered by the test through
 * store.answer, so the purchase request must be issued before the answer.
 */
package com.cyrator.ralnozo.zq.mi;

import android.app.Activity;

import com.eldatec.bindings.iap.IAPHelper;
import com.eldatec.libs.billing.ProductInfo;
import com.localytics.android.TopazClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import game.GameServer;
import game.Host;
import game.Natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J18: Google in-app billing, typed as the game calls IAPHelper, through the app's billing client;
 * Play's store is there only where a test opens its paid one (PlayStore).
 */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {

    /**
     * Every billing command is this prefix followed by a method name and its space-separated
     * arguments; the trailing space lets callers append directly.
     */
    private static final String IAP = "call com.eldatec.bindings.iap.IAPHelper ";

    /**
     * JUnit makes a new instance for each test, so this starts null every time. A test that never
     * opens a store runs with no paid store at all.
     */
    private PlayStore store;

    @Before
    public void startGame() throws Exception {
        GameServer.start();
        // Each test is a fresh install: the helper of an earlier test, with its products, is forgotten.
        Host.forget(IAPHelper.class.getName());
        // Started only after the forget, so startup cannot see a helper left from an earlier test.
        Host.start();
        Host.execute("call com.eldatec.bindings.analytics.AnalyticsHelper finishInit KEY fb");
        // Both logs are cleared after startup so assertions see only what the test itself causes;
        // the first test compares the whole list.
        Natives.received.clear();
        TopazClient.recorded.clear();
    }

    @After
    public void pause() throws Exception {
        Host.execute("activity pause");
    }

    /** Opens the paid store (test only) and starts billing with gems (consumable) and noads. */
    private void startBilling() throws Exception {
        // Reuses a store that the test opened earlier, so items it owns before billing starts are
        // still in place when billing queries them.
        if (store == null) {
            store = PlayStore.open();
        }
        Host.execute(IAP + "registerProductJNI gems true");
        Host.execute(IAP + "registerProductJNI noads false");
        // Init must follow registration. Receipts are checked against the key taken from this
        // store, and the refused-receipt test answers with a receipt not signed by it.
        Host.execute(IAP + "finishInitJNI false " + store.signingKey());
        // Start-up is asynchronous: this blocks until isStartedJNI yields Boolean true, and a null
        // or false answer keeps it waiting.
        Host.await(() -> Boolean.TRUE.equals(call("isStartedJNI")));
    }

    /**
     * Wraps checked exceptions so the call can be used inside a Host.await condition and inside
     * assertions.
     */
    private static Object call(String line) {
        try {
            return Host.execute(IAP + line);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits until Natives.last finds a line for IAPHelper plus the prefix, then returns that line.
     * The prefix may include arguments, as in notifyPurchaseSuccess("noads".
     */
    private static String awaitNative(String prefix) {
        Host.await(() -> Natives.last("IAPHelper." + prefix) != null);
        return Natives.last("IAPHelper." + prefix);
    }

    /**
     * A prefix match on "tagEvent " plus the name, so an event whose name extends this one also
     * counts.
     */
    private static boolean topaz(String event) {
        return TopazClient.recorded.stream().anyMatch(line -> line.startsWith("tagEvent " + event));
    }

    @Test
    public void withoutPlayBillingPurchasesAndRestoresAreUnavailable() throws Exception {
        // No PlayStore is opened here, so init with a literal key leaves billing unstarted and
        // both requests below are refused at once.
        Host.execute(IAP + "registerProductJNI gems true");
        Host.execute(IAP + "finishInitJNI false MIIBkey");
        Host.execute(IAP + "requestPurchaseJNI gems shop");
        Host.execute(IAP + "restorePurchasesJNI");
        // The exact list proves that nothing else reached the game and that the two refusals
        // arrived in call order.
        assertEquals(List.of("IAPHelper.notifyUnavailablePurchase(\"gems\")", "IAPHelper.notifyUnavailableRestore()"), Natives.received);
        assertEquals(false, call("isStartedJNI"));
        assertEquals(false, call("isPayingUserJNI"));
    }

    @Test
    public void aPaidConsumableIsVerifiedConsumedAndReportedAndMakesAPayingUser() throws Exception {
        startBilling();
        assertTrue(awaitNative("notifyProductsLoaded").matches(".*gems gems \\$[0-9.]+ USD.*"));
        ProductInfo gems = (ProductInfo) Host.execute("on com.eldatec.bindings.iap.IAPHelper.getBillingManager getProduct gems");
        // Micros are the display price without its leading symbol, times one million, rounded: a
        // price of $0.99 gives 990000.
        assertEquals(Math.round(Double.parseDouble(gems.getPrice().substring(1)) * 1000000), Long.parseLong(gems.getMicrosPrice()));

        Host.execute(IAP + "requestPurchaseJNI gems shop");
        // The false flag answers the pending purchase with a receipt signed by the app's key; the
        // request above must come first.
        store.answer(Activity.RESULT_OK, false);
        String success = awaitNative("notifyPurchaseSuccess");
        // The callback carries the product, an order id of the GPA.0000- form, receipt data
        // containing purchaseToken, and false.
        assertTrue(success, success.matches("IAPHelper.notifyPurchaseSuccess\\(\"gems\", \"GPA.0000-[0-9]+\", \".*purchaseToken.*\", false\\)"));
        // gems is consumed after verification, so the store no longer owns it.
        assertFalse(store.owns("gems"));
        assertTrue(topaz("BillingVerificationSuccess") && topaz("BillingConsumeSuccess"));
        assertEquals(true, call("isPayingUserJNI"));
    }

    @Test
    public void aCancelledPurchaseIsReportedAsFailedAndLoggedAsCancelled() throws Exception {
        startBilling();
        Host.execute(IAP + "requestPurchaseJNI gems shop");
        // A cancel reaches the game as the same generic failure text as other failures; only the
        // Topaz event tells the two apart.
        store.answer(Activity.RESULT_CANCELED, false);
        assertEquals("IAPHelper.notifyPurchaseFailure(\"Purchase failed (unknown reason).\")", awaitNative("notifyPurchaseFailure"));
        assertTrue(topaz("BillingPurchaseCanceled"));
        assertEquals(false, call("isPayingUserJNI"));
    }

    @Test
    public void aReceiptNotSignedWithTheAppsKeyIsRefused() throws Exception {
        startBilling();
        Host.execute(IAP + "requestPurchaseJNI gems shop");
        store.answer(Activity.RESULT_OK, true);
        assertEquals("IAPHelper.notifyPurchaseFailure(\"Purchase failed (unknown reason).\")", awaitNative("notifyPurchaseFailure"));
        // The failure event for a badly signed receipt carries the code -1003.
        assertTrue(TopazClient.recorded.stream().anyMatch(line -> line.startsWith("tagEvent BillingPurchaseFailure") && line.contains("-1003")));
        assertNull(Natives.last("IAPHelper.notifyPurchaseSuccess"));
        assertEquals(false, call("isPayingUserJNI"));
    }

    /** noads is owned on the store's second page of purchases, behind a product the game doesn't sell. */
    @Test
    public void anOwnedNonConsumableIsReportedAtStartAndAgainOnRestore() throws Exception {
        // The store is opened before startBilling so the owned items already exist when billing
        // starts and loads them.
        store = PlayStore.open();
        store.own("vip");
        store.own("noads");
        startBilling();
        // Startup alone reports noads as purchased; vip is never registered with the game, so it
        // is not reported.
        awaitNative("notifyPurchaseSuccess(\"noads\"");
        // Cleared so the next await sees only the report caused by the restore.
        Natives.received.clear();

        Host.execute(IAP + "restorePurchasesJNI");
        assertTrue(awaitNative("notifyPurchaseSuccess").startsWith("IAPHelper.notifyPurchaseSuccess(\"noads\""));
        // A non-consumable stays owned after being reported.
        assertTrue(store.owns("noads"));
    }

    @Test
    public void aPurchaseTheInventoryDidNotHoldIsConsumedAfterReloadingIt() throws Exception {
        startBilling();
        // Owned only after billing has started, so the inventory the helper loaded lacks it, and
        // consumeProduct has to reload the inventory before consuming.
        store.own("gems");
        Host.execute("on com.eldatec.bindings.iap.IAPHelper.getBillingManager consumeProduct gems");
        // Waits for either outcome so that a failure fails the assertion below instead of timing
        // out.
        Host.await(() -> topaz("BillingConsumeSuccess") || topaz("BillingConsumeFailure"));
        assertTrue(topaz("BillingConsumeSuccess"));
        assertFalse(store.owns("gems"));
    }
}
