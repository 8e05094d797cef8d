/*
 * Holds one product's store listing, set once in the constructor and read through getters.
 */
package com.eldatec.libs.billing.google;

/** A product as the store lists it: its price (as shown, and in micros), title and currency. */
public class SkuDetails {

    private final String sku;
    private final String price;
    /**
     * The price as a whole number of millionths of the currency unit, so a price of 0.99 is
     * 990000.
     */
    private final long priceAmountMicros;
    private final String title;
    private final String currencyCode;

    public SkuDetails(String sku, String price, long priceAmountMicros, String title, String currencyCode) {
        this.sku = sku;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.title = title;
        this.currencyCode = currencyCode;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getTitle() {
        return title;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public String toString() {
        // The sku has no getter and shows only here, next to the display price.
        return sku + " " + price;
    }
}
