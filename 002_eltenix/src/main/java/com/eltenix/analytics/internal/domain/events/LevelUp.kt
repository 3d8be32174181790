/*
 * Models a level-up analytics event and renders it two ways: `json` for sending and `toString` for
 * a tab-indented debug dump. The four resource maps go through `addToJson`, so a null or empty map
 * adds no key to the JSON. `inProgress` becomes an array only when it has entries. Both outputs
 * read the same `timestamp`, which is set once when the object is built.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

data class LevelUp(
    val level: Int,
    val sessionId: Long,
    val balance: Map<String, Long>? = null,
    var spent: Map<String, Long>? = null,
    var earned: Map<String, Long>? = null,
    var bought: Map<String, Long>? = null,
    val inProgress: List<String>? = null
) : IEncodable {
    override val code: String = "lu"
    /**
     * Declared in the body, so data-class `equals`, `hashCode` and `copy` ignore it; a copy gets a
     * fresh timestamp.
     */
    val timestamp = System.currentTimeMillis()

    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)

        json.accumulate("level", level)

        addToJson("balance", balance, json)
        addToJson("spent", spent, json)
        addToJson("earned", earned, json)
        addToJson("bought", bought, json)


        json.accumulate("sessionId", sessionId)

        // `inProgress` is a `val`, so the null check smart-casts it; the `var` maps below need
        // `!!` instead.
        if (!inProgress.isNullOrEmpty()) {
            val jsonInProgress = JSONArray()
            inProgress.forEach(jsonInProgress::put)
            json.accumulate("inProgress", jsonInProgress)
        }
        return json.toString()
    }

    override fun toString(): String {
        val primitives = StringBuffer()
        primitives.append("\n\t code: $code\n")
        primitives.append("\t timestamp: $timestamp\n")
        primitives.append("\t level: $level\n")
        primitives.append("\t sessionId: $sessionId\n")
        if (!balance.isNullOrEmpty()) {
            primitives.append("\t balance: \n")
            balance.forEach { (key, value) -> primitives.append("\t\tresource: $key amount: $value \n") }
        }
        if (!spent.isNullOrEmpty()) {
            primitives.append("\t spent: \n")
            // The `!!` is needed because a `var` property is not smart-cast after its null check.
            spent!!.forEach { (key, value) -> primitives.append("\t\tresource: $key amount: $value \n") }
        }
        if (!earned.isNullOrEmpty()) {
            primitives.append("\t earned: \n")
            earned!!.forEach { (key, value) -> primitives.append("\t\tresource: $key amount: $value \n") }
        }
        if (!bought.isNullOrEmpty()) {
            primitives.append("\t bought: \n")
            bought!!.forEach { (key, value) -> primitives.append("\t\tresource: $key amount: $value \n") }
        }
        if (!inProgress.isNullOrEmpty()) {
            primitives.append("\t inProgress: $inProgress\n")
        }

        return primitives.toString()
    }
}
