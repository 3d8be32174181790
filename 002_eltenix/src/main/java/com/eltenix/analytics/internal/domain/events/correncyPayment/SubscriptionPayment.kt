/*
 * Describes one subscription payment event and encodes it as JSON under code "sbs". Its fields and
 * layout match RealCurrencyPayment apart from the code. toString gives a readable multi-line dump
 * of the same values.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

class SubscriptionPayment(
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val currencyCode: String,
    val inProgress: List<String>?
) : IEncodable {
    override val code = "sbs"

    /**
     * Set once at construction, so the event keeps its creation time however late json is read.
     */
    val timestamp = System.currentTimeMillis()

    /**
     * Built afresh on every read. No key repeats, so accumulate stores single values. A NaN or
     * infinite price makes org.json throw.
     */
    override val json: String
        get() {
            return JSONObject().apply {
                accumulate("code", code)
                accumulate("timestamp", timestamp)
                accumulate("sessionId", sessionId)
                accumulate("level", level)
                accumulate("price", price)
                accumulate("orderId", orderId)
                accumulate("productId", productId)
                accumulate("currencyCode", currencyCode)
                // inProgress is written only when it is non-null and has at least one entry.
                if (inProgress != null && inProgress.isNotEmpty()) {
                    val array = JSONArray()
                    for (item in inProgress) {
                        array.put(item)
                    }
                    accumulate("inProgress", array)
                }
            }.toString()
        }

    /**
     * Prints level before sessionId, the reverse of json, and prints inProgress through the list's
     * own toString.
     */
    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n").append("\t ").append("code").append(": ").append(code).append("\n")
        sb.append("\t ").append("timestamp").append(": ").append(timestamp).append("\n")
        sb.append("\t ").append("level").append(": ").append(level).append("\n")
        sb.append("\t ").append("sessionId").append(": ").append(sessionId).append("\n")
        sb.append("\t ").append("price").append(": ").append(price).append("\n")
        sb.append("\t ").append("orderId").append(": ").append(orderId).append("\n")
        sb.append("\t ").append("productId").append(": ").append(productId).append("\n")
        sb.append("\t ").append("currencyCode").append(": ").append(currencyCode).append("\n")
        if (inProgress != null && inProgress.isNotEmpty()) {
            sb.append("\t ").append("inProgress").append(": ").append(inProgress).append("\n")
        }
        return sb.toString()
    }
}
