/*
 * Turns a response's products array into ProductInfo values and keeps the last result so later
 * lookups by sku can find it; call safeResolve before findProductById.
 */
package com.ralnozo.zqyx.iap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.reflect.KClass

object RalnozoProductResolver {
    private var lastResolved = emptyArray<ProductInfo>()

    fun safeResolve(ralnozoResponseData: JSONObject): Array<ProductInfo> {
        // If products is absent or not an array, this returns an empty array and leaves
        // lastResolved as it was.
        ralnozoResponseData.safeGet("products", JSONArray::class)?.also { products ->
            val list = mutableListOf<ProductInfo>()

            for (i in 0 until products.length()) {
                val product = products.getJSONObject(i)

                // The sku is read from the key "productId"
                val sku: String? = product.safeGet("productId", String::class)
                // Entries lacking a string productId or an integer price are skipped without
                // error.
                sku?.also { skuString ->

                    val priceInCent = product.safeGet("price", Int::class)
                    priceInCent?.also { priceInCentInt ->

                        val name: String? = product.safeGet("name", String::class)

                        // Cents become a two-decimal string prefixed with ￥; for example, 1999
                        // gives ￥19.99.
                        val price = "￥%.2f".format(priceInCentInt / 100.0f)
                        val microsPrice = ""
                        val currencyCode = ""

                        list.add(ProductInfo(skuString, price, priceInCentInt, microsPrice, name, currencyCode))
                    }
                }
            }

            lastResolved = list.toTypedArray()

            return lastResolved
        }
        return emptyArray()
    }

    fun findProductById(productId: String?): ProductInfo? {
        // A null id gives null, and with duplicate skus the first match wins.
        return productId?.let { id -> lastResolved.find { it.sku == id } }
    }

    /**
     * Returns null when the key is missing, the type is not listed, or the JSON value cannot be
     * read as that type.
     */
    private inline fun <reified T : Any> JSONObject.safeGet(key: String, type: KClass<T>): T? =
        if (this.has(key)) try {
            when (type) {
                String::class -> this.getString(key)
                Int::class -> this.getInt(key)
                JSONObject::class -> this.getJSONObject(key)
                JSONArray::class -> this.getJSONArray(key)
                Boolean::class -> this.getBoolean(key)
                Long::class -> this.getLong(key)
                Double::class -> this.getDouble(key)
                Float::class -> this.getDouble(key).toFloat()
                else -> null
            } as? T
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
        else {
            null
        }
}
