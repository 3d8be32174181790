/*
 * Adds checks for purchase data to org.json types, reusing Validator's message prefix and logging
 * each failure. convertToJsonList parses raw strings into objects, which the other functions then
 * check for required keys, non-empty values, empty objects and string-only values.
 */
@file:JvmName("ValidatorKt")

package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Tests key presence only; a key whose value is JSON null still passes.
 */
internal fun JSONObject.hasRequiredKeys(method: String, jsonKey: String): Boolean = when {
    !this.has(jsonKey) -> {
        Logger.error(
            Validator.methodOccurred(method).plus("\n\t")
                .plus("Purchase ").plus(this)
                .plus(" not contains [").plus(jsonKey).plus("] key.")
        )

        false
    }
    else -> true
}

internal fun JSONObject.notNullOrEmpty(method: String, jsonKey: String): Boolean {
    // isNull is true for a missing key or JSON null; any other value is turned into a string, so
    // the number 0 becomes "0" and passes, while an empty string fails.
    val targetEvent = if (!isNull(jsonKey)) {
        get(jsonKey).toString()
    } else {
        null
    }

    return when {
        !Validator.notNullOrEmpty(method, jsonKey, targetEvent) -> false
        else -> true
    }
}

/**
 * Returns true on the first object with no keys; an empty list returns false.
 */
internal fun List<JSONObject>.hasEmptyObj(): Boolean {
    for (element in this) {
        if (!element.keys().hasNext()) {
            return true
        }
    }

    return false
}

// Decides on the first key of the first object that has any keys; objects without keys are skipped.
internal fun List<JSONObject>.containsOnlyStringValues(method: String): Boolean {
    for (element in this) {
        val keys = element.keys()

        if (keys.hasNext()) {
            val key = keys.next()
            val value = element[key]

            if (value is JSONArray) {
                // Every array element must be a String; an empty array passes.
                for (i in 0 until value.length()) {
                    if (value[i] !is String) {
                        Logger.error(
                            Validator.methodOccurred(method)
                                .plus("\n\t")
                                .plus("Key [").plus(key)
                                .plus("] of ").plus(element).plus(" has not string format value."),
                            null
                        )

                        return false
                    }
                }

                return true
            } else if (value !is String) {
                Logger.error(
                    Validator.methodOccurred(method)
                        .plus("\n\t")
                        .plus("Key [").plus(key)
                        .plus("] of ").plus(element).plus(" has not string format value."),
                    null
                )

                return false
            }

            return true
        }
    }

    // Reached when the list is empty or no object has any keys.
    return false
}

internal fun List<String>.convertToJsonList(methodExecutor: String): List<JSONObject>? {
    val purchaseObjects = mutableListOf<JSONObject>()
    var targetObj = ""

    return try {
        for (strObj in this) {
            // Remembered before parsing so the catch block can name the string that failed.
            targetObj = strObj
            purchaseObjects.add(JSONObject(strObj))
        }

        purchaseObjects
    } catch (e: JSONException) {
        Logger.error(
            Validator.methodOccurred(methodExecutor)
                .plus("\n\t")
                .plus("Purchase [").plus(targetObj)
                .plus("] has invalid json format."),
            null
        )
        // One bad string discards every object parsed so far; an empty input list yields an empty
        // list, not null.
        null
    }
}
