package com.eldatec.libs.billing.operations;

/** A queued request to consume the purchase of a product. */
public class ConsumeOperation implements QueuedOperation {

    private final String productId;

    public ConsumeOperation(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "ConsumeOperation[" + productId + "]";
    }
}
