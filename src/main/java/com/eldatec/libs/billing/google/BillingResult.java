package com.eldatec.libs.billing.google;

/** The answer of the billing client: Play's response code (0 for success) and a message. */
public class BillingResult {

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "BillingResult[" + response + ": " + message + "]";
    }
}
