package com.eldatec.libs.billing.google;

/** A billing client call that could not start. */
public class BillingException extends Exception {

    public BillingException(String message) {
        super(message);
    }
}
