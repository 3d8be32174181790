/*
 * Records a virtual-currency purchase as an encodable event tagged "vp", stamped with its creation
 * time, and renders it in two ways: json builds a JSON string for the event, and toString gives an
 * indented multi-line text dump. Both outputs skip inProgress when it is null or empty, but only
 * toString also skips an empty purchasePrice.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.addToJson
import org.json.JSONArray
import org.json.JSONObject

internal data class VirtualCurrencyPayment(
    val level: Int,
    val sessionId: Long,
    val purchaseAmount: Long,
    val purchasePrice: Map<String, Long>,
    val purchaseType: String,
    val purchaseId: String,
    val inProgress: List<String>?
) : IEncodable {
    override val code: String = "vp"
    /**
     * Declared in the class body, so it is left out of equals, hashCode and the copy arguments;
     * copy() runs the initializer again and gets a fresh time.
     */
    val timestamp: Long = System.currentTimeMillis()
    override val json: String get() {
        val purchaseObject = JSONObject()
        purchaseObject.accumulate("code", code)
        purchaseObject.accumulate("timestamp", timestamp)
        purchaseObject.accumulate("level", level)
        purchaseObject.accumulate("sessionId", sessionId)
        purchaseObject.accumulate("purchaseAmount", purchaseAmount)
        // Encoding of the price map is left to the shared addToJson helper.
        addToJson("purchasePrice", purchasePrice, purchaseObject)
        purchaseObject.accumulate("purchaseType", purchaseType)
        purchaseObject.accumulate("purchaseId", purchaseId)
        // A null list and an empty list both leave the inProgress key out entirely.
        if (!inProgress.isNullOrEmpty()) {
            val ids = JSONArray().apply {
                inProgress?.forEach { this.put(it) }
            }
            purchaseObject.accumulate("inProgress", ids)
        }
        return purchaseObject.toString()
    }


    override fun toString(): String {
        val stringBuffer = StringBuffer()
        stringBuffer.append("\n")
        stringBuffer.append("\t code: $code\n")
        stringBuffer.append("\t timestamp: $timestamp\n")
        stringBuffer.append("\t level: $level\n")
        stringBuffer.append("\t sessionId: $sessionId\n")
        stringBuffer.append("\t purchaseAmount: $purchaseAmount\n")
        if (purchasePrice.isNotEmpty()) {
            stringBuffer.append("\t purchasePrice: \n")
            for ((key, value) in purchasePrice) {
                stringBuffer.append("\t\t parameter key: $key value: $value\n")
            }
        }
        stringBuffer.append("\t purchaseType: $purchaseType\n")
        stringBuffer.append("\t purchaseId: $purchaseId\n")
        if (!inProgress.isNullOrEmpty()) {
            stringBuffer.append("\t inProgress: $inProgress\n")
        }
        return stringBuffer.toString()
    }
}
