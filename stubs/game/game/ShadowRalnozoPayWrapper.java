/* Part of the stand-in for the C++ game: the natives of RalnozoPayWrapper (see Natives). */
package game;

import com.eldatec.libs.billing.ProductInfo;
import com.ralnozo.zqyx.iap.RalnozoPayWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;

@Implements(RalnozoPayWrapper.class)
public class ShadowRalnozoPayWrapper {

    private static final String NAME = "RalnozoPayWrapper";

    /** The setting game.player.id. */
    @Implementation
    protected String getCustomPlayerId() {
        Natives.receive(NAME, "getCustomPlayerId");
        return System.getProperty("game.player.id", "");
    }

    /** The setting game.receipt.payload, as key=value pairs separated by commas. */
    @Implementation
    protected Map<String, String> getReceiptPayload() {
        Natives.receive(NAME, "getReceiptPayload");
        return Settings.pairs(System.getProperty("game.receipt.payload", ""));
    }

    @Implementation
    protected void notifyPurchaseCancelled(String error) {
        Natives.receive(NAME, "notifyPurchaseCancelled", error);
    }

    @Implementation
    protected void notifyPurchaseFailure(String errorMessage) {
        Natives.receive(NAME, "notifyPurchaseFailure", errorMessage);
    }

    @Implementation
    protected void notifyPurchaseSuccess(String receipt, String productId, String orderId, boolean hasRealName) {
        Natives.receive(NAME, "notifyPurchaseSuccess", receipt, productId, orderId, hasRealName);
    }

    @Implementation
    protected void notifySubscriptionUpdate(String productId, int resultCode) {
        Natives.receive(NAME, "notifySubscriptionUpdate", productId, resultCode);
    }

    @Implementation
    protected void notifyProductsLoaded(ProductInfo[] products) {
        Natives.receive(NAME, "notifyProductsLoaded", products.length);
    }

    @Implementation
    protected void notifyUnavailablePurchase(String message) {
        Natives.receive(NAME, "notifyUnavailablePurchase", message);
    }

    @Implementation
    protected void notifyUnavailableRestore() {
        Natives.receive(NAME, "notifyUnavailableRestore");
    }
}
