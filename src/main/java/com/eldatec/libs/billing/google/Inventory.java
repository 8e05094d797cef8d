/*
 * Holds the result of a store query in two maps keyed by product id, one for product details and
 * one for owned purchases, filled by the add methods and read by the getters.
 */
package com.eldatec.libs.billing.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What a store query found: the products' details and the purchases the user owns, by product id. */
public class Inventory {

    final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    public void addSkuDetails(String sku, SkuDetails details) {
        skuDetailsMap.put(sku, details);
    }

    /**
     * Keys on the purchase's sku, so a later purchase of the same product replaces the earlier
     * one.
     */
    public void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }

    @Override
    public String toString() {
        return "Inventory[products=" + skuDetailsMap.keySet() + ", purchases=" + purchaseMap.keySet() + "]";
    }
}
