/*
 * Holds the details of one product as strings given by the billing provider, as returned by
 * BillingManager.getProductsList and getProduct; the values are set only in the constructor and
 * read through getters.
 */
package com.eldatec.libs.billing;

public class ProductInfo {

    private String price;
    private String name;
    private String sku;
    private String currencyCode;
    private String microsPrice;

    /**
     * The arguments come in a different order from the fields (SKU first, then price, micro price,
     * name and currency), so callers must follow the parameter order.
     */
    public ProductInfo(String itemSku, String itemPrice, String itemMicroPrice, String itemName, String itemCurrencyCode) {
        this.price = itemPrice;
        this.microsPrice = itemMicroPrice;
        this.name = itemName;
        this.sku = itemSku;
        this.currencyCode = itemCurrencyCode;
    }

    /** Price as a string. */
    public String getPrice() {
        return price;
    }

    /** The currency that is used for the price. */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /** Price in micros. */
    public String getMicrosPrice() {
        return microsPrice;
    }

    /** Product's name. */
    public String getName() {
        return name;
    }

    /** Product's Sku. */
    public String getSku() {
        return sku;
    }
}
