package com.eldatec.libs.billing.google;

/** A verification backend that the app may hand to BillingManager's builder. */
public interface ReceiptVerifier2 extends VerificationBackend {
}
