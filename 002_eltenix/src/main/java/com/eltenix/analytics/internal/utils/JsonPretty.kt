/*
 * Reformats a JSON string into indented text with one shared Gson instance.
 */
package com.eltenix.analytics.internal.utils

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

object JsonPretty {
    /**
     * Keeps null members and leaves characters such as < and > unescaped, so printed values match
     * the input.
     */
    private val jsonFormat = GsonBuilder()
        .setPrettyPrinting()
        .serializeNulls()
        .disableHtmlEscaping()
        .create()

    fun toPrettyJson(json: String): String {
        // Malformed input makes parseString throw, and toPrettyJson passes that exception on to
        // its caller.
        val jsonElement = JsonParser.parseString(json)
        return jsonFormat.toJson(jsonElement)
    }
}
