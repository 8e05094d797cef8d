package com.eldatec.libs.billing;

/** A purchase flow that has been launched and not yet answered. */
public class PurchaseRequest {

    private final String productId;
    private final String extraData;

    public PurchaseRequest(String productId, String extraData) {
        this.productId = productId;
        this.extraData = extraData;
    }

    public String getProductId() {
        return productId;
    }
}
