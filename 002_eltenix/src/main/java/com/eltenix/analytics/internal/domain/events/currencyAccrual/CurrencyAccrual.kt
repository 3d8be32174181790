/*
 * Records a currency accrual event tagged "ca", with amounts split into bought and earned maps
 * keyed first by source and then by resource name. json puts each source's inner map, converted by
 * getJson, under a "bought" or "earned" object, and toString prints the same nesting as indented
 * text through prepareString. Either section is left out when its map is null or empty.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.getJson
import org.json.JSONObject

internal data class CurrencyAccrual(
    val level: Int,
    val bought: Map<String, Map<String, Long>>? = null,
    val earned: Map<String, Map<String, Long>>? = null,
    val sessionId: Long
) : IEncodable {
    override val code: String = "ca"
    /**
     * Set when the instance is created but still mutable, and declared outside the constructor, so
     * equals does not compare it and copy does not carry it over.
     */
    var timestamp: Long = System.currentTimeMillis()

    /**
     * Appends one block per source on tab-indented lines; for example, {"shop": {"gold": 5}} gives
     * "source: shop", then "resources:", then "resource: gold amount: 5".
     */
    private fun prepareString(resource: Map<String, Map<String, Long>>, stringBuffer: StringBuffer) {
        for ((key, value) in resource) {
            stringBuffer.append("\t\tsource: $key \n\t\tresources:\n")
            for ((resourceName, amount) in value) {
                stringBuffer.append("\t\t\tresource: $resourceName amount: $amount \n")
            }
        }
    }

    override val json: String get() {
        val jsonObject = JSONObject()
        jsonObject.accumulate("code", code)
        jsonObject.accumulate("timestamp", timestamp)
        jsonObject.accumulate("level", level)
        if (!bought.isNullOrEmpty()) {
            val boughtObject = JSONObject()
            for ((key, value) in bought) {
                boughtObject.accumulate(key, value.getJson())
            }
            jsonObject.accumulate("bought", boughtObject)
        }
        if (!earned.isNullOrEmpty()) {
            val earnedObject = JSONObject()
            for ((key, value) in earned) {
                earnedObject.accumulate(key, value.getJson())
            }
            jsonObject.accumulate("earned", earnedObject)
        }
        jsonObject.accumulate("sessionId", sessionId)
        return jsonObject.toString()
    }

    override fun toString(): String {
        val stringBuffer = StringBuffer()
        stringBuffer.append("\n")
        stringBuffer.append("\t code: $code\n")
        stringBuffer.append("\t timestamp: $timestamp\n")
        stringBuffer.append("\t level: $level\n")
        stringBuffer.append("\t sessionId: $sessionId\n")
        if (!bought.isNullOrEmpty()) {
            stringBuffer.append("\t bought: \n")
            prepareString(bought, stringBuffer)
        }
        if (!earned.isNullOrEmpty()) {
            stringBuffer.append("\t earned: \n")
            prepareString(earned, stringBuffer)
        }
        return stringBuffer.toString()
    }
}
