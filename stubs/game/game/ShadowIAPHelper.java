/* Part of the stand-in for the C++ game: the natives of IAPHelper (see Natives). */
package game;

import com.eldatec.bindings.iap.IAPHelper;
import com.eldatec.libs.billing.ProductInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(IAPHelper.class)
public class ShadowIAPHelper {

    private static final String NAME = "IAPHelper";

    @Implementation
    protected void notifyProductsLoaded(ProductInfo[] products) {
        List<String> loaded = new ArrayList<>();
        for (ProductInfo product : products) {
            loaded.add(product.getSku() + " " + product.getName() + " " + product.getPrice() + " " + product.getCurrencyCode());
        }
        Natives.receive(NAME, "notifyProductsLoaded", loaded.toString());
    }

    @Implementation
    protected void notifyPurchaseSuccess(String sku, String orderId, String token, boolean commit) {
        Natives.receive(NAME, "notifyPurchaseSuccess", sku, orderId, token, commit);
    }

    @Implementation
    protected void notifyPurchaseCancelled(String sku) {
        Natives.receive(NAME, "notifyPurchaseCancelled", sku);
    }

    @Implementation
    protected void notifyPurchaseFailure(String message) {
        Natives.receive(NAME, "notifyPurchaseFailure", message);
    }

    @Implementation
    protected void notifySubscriptionUpdate(String sku, int expireDate) {
        Natives.receive(NAME, "notifySubscriptionUpdate", sku, expireDate);
    }

    @Implementation
    protected void notifyUnavailablePurchase(String errorMessage) {
        Natives.receive(NAME, "notifyUnavailablePurchase", errorMessage);
    }

    @Implementation
    protected void notifyUnavailableRestore() {
        Natives.receive(NAME, "notifyUnavailableRestore");
    }

    /** The setting game.receipt.payload, as key=value pairs separated by commas. */
    @Implementation
    protected Map<String, String> getReceiptPayload() {
        Natives.receive(NAME, "getReceiptPayload");
        return Settings.pairs(System.getProperty("game.receipt.payload", ""));
    }

    /** The setting game.player.id. */
    @Implementation
    protected String getCustomPlayerId() {
        Natives.receive(NAME, "getCustomPlayerId");
        return System.getProperty("game.player.id", "");
    }
}
