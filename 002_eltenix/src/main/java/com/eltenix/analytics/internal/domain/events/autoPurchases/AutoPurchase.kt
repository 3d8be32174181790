/*
 * Records one purchase event, stamped with its creation time, and renders it two ways: as a JSON
 * string through the IEncodable json property and as a tab-indented text block through toString.
 * Both outputs leave out inProgress when it is null or empty.
 */
package com.eltenix.analytics.internal.domain.events.autoPurchases

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class AutoPurchase(
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val purchaseToken: String,
    val currencyCode: String,
    val paymentType: Int,
    val inProgress: List<String>?
) : IEncodable {
    override val code = "ap"
    /**
     * Set once when the instance is built, not when json is read; as a body property it is outside
     * the data class equals, hashCode and copy, so copy() gets a fresh time.
     */
    val timestamp = System.currentTimeMillis()

    override val json: String
        get() {
            val obj = JSONObject()
            // Each key is added only once, so accumulate acts like put and every value stays
            // scalar.
            obj.accumulate("code", code)
            obj.accumulate("timestamp", timestamp)
            obj.accumulate("sessionId", sessionId)
            obj.accumulate("level", level)
            obj.accumulate("price", price)
            obj.accumulate("orderId", orderId)
            obj.accumulate("productId", productId)
            obj.accumulate("purchaseToken", purchaseToken)
            obj.accumulate("currencyCode", currencyCode)
            obj.accumulate("paymentType", paymentType)
            // A list such as ["a","b"] becomes "inProgress":["a","b"].
            inProgress?.let { if(it.isNotEmpty()){
                val array= JSONArray()
                it.forEach {
                    array.put(it)
                }
                obj.accumulate("inProgress", array)
            } }
            return obj.toString()
        }

    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("\n")
        buffer.append("\t code: $code\n")
        buffer.append("\t timestamp: $timestamp\n")
        buffer.append("\t level: $level\n")
        buffer.append("\t sessionId: $sessionId\n")
        buffer.append("\t price: $price\n")
        buffer.append("\t orderId: $orderId\n")
        buffer.append("\t productId: $productId\n")
        buffer.append("\t purchaseToken: $purchaseToken\n")
        buffer.append("\t currencyCode: $currencyCode\n")
        buffer.append("\t paymentType: $paymentType\n")
        inProgress?.let{
            if(it.isNotEmpty()){
                // Prints through the list's own toString, for example [a, b].
                buffer.append("\t inProgress: $inProgress\n")
            }
        }
        return buffer.toString()
    }
}
