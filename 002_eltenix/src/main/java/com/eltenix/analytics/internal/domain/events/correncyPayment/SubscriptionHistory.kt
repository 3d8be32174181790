/*
 * Bundles a session's subscription purchases into one event with code "sbsr". It is encoded as
 * JSON with a transactions array that holds one object per Transaction, each carrying productID
 * and transactionIds. toString renders the same data as indented lines.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

internal class SubscriptionHistory(
    val purchaseList: List<Transaction>,
    val sessionId: Long
) : IEncodable {
    override val code = "sbsr"

    /**
     * Fixed at construction, so every json read reports the same time.
     */
    val timestamp = System.currentTimeMillis()

    override val json: String
        get() {
            return JSONObject().apply {
                accumulate("code", code)
                accumulate("timestamp", timestamp)
                accumulate("sessionId", sessionId)
                // An empty purchaseList still yields an empty transactions array.
                val array = JSONArray()
                for (item in purchaseList) {
                    array.put(JSONObject().apply {
                        accumulate("productID", item.productID)
                        accumulate("transactionIds", item.transactionIds)
                    })
                }
                accumulate("transactions", array)
            }.toString()
        }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n").append("\t ").append("code").append(": ").append(code).append("\n")
        sb.append("\t ").append("timestamp").append(": ").append(timestamp).append("\n")
        sb.append("\t ").append("sessionId").append(": ").append(sessionId).append("\n")
        // Unlike json, an empty list leaves out the transactions header, and a purchase with no
        // ids leaves out its transactionIds header.
        if (purchaseList.isNotEmpty()) {
            sb.append("\t ").append("transactions").append(": ").append("\n")
        }
        for (purchase in purchaseList) {
            sb.append("\t\t ").append("productID").append(": ").append(purchase.productID).append("\n")
            if (purchase.transactionIds.length() != 0) {
                sb.append("\t\t ").append("transactionIds").append(": ").append("\n")
            }
            // Ids print one per line at the deepest indent.
            for (i in 0 until purchase.transactionIds.length()) {
                sb.append("\t\t\t ").append(purchase.transactionIds[i]).append("\n")
            }
        }
        return sb.toString()
    }
}
