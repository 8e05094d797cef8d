/*
 * Holds one purchasable product's sku, display price, price in cents, name and currency fields.
 */
package com.ralnozo.zqyx.iap

data class ProductInfo(val sku: String, val price: String, val priceInCent: Int, val microsPrice: String, val name: String?, val currencyCode: String)
