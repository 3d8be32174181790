/*
 * Converts people properties and changed-key lists to and from JSON text. Stored properties are an
 * array of one-key objects, which fromJson reads back into typed PeopleParameter values.
 * jsonForSending builds a single flat object instead. Changed keys are a plain string array that
 * getChangedKeys reads back.
 */
@file:JvmName("PeopleCardKt")

package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each entry becomes its own one-key object, so name "Ann" and age 30L give
 * [{"name":"Ann"},{"age":30}], and an empty map gives "[]". Any other PeopleParameter type adds
 * nothing.
 */
internal fun MutableMap<String, PeopleParameter>.json(): String {
    val json = JSONArray()
    for ((key, value) in this.entries) {
        when (value) {
            is PeopleParameterString -> {
                json.put(JSONObject().accumulate(key, value.value))
            }
            is PeopleParameterLong -> {
                json.put(JSONObject().accumulate(key, value.value))
            }
            is PeopleParameterBoolean -> {
                json.put(JSONObject().accumulate(key, value.value))
            }
            is PeopleParameterDouble -> {
                json.put(JSONObject().accumulate(key, value.value))
            }
            is PeopleParameterEmpty -> {
                json.put(JSONObject().accumulate(key, JSONObject.NULL))
            }
        }
    }
    return json.toString()
}

internal fun MutableList<String>.json(): String {
    val json = JSONArray()
    for (pKey in this) {
        json.put(pKey)
    }
    return json.toString()
}

/**
 * Map keys are unique, so each accumulate adds a fresh key and never turns a value into an array.
 */
internal fun MutableMap<String, PeopleParameter>.jsonForSending(): JSONObject {
    val json = JSONObject()
    for ((key, value) in this.entries) {
        when (value) {
            is PeopleParameterString -> {
                json.accumulate(key, value.value)
            }
            is PeopleParameterLong -> {
                json.accumulate(key, value.value)
            }
            is PeopleParameterBoolean -> {
                json.accumulate(key, value.value)
            }
            is PeopleParameterDouble -> {
                json.accumulate(key, value.value)
            }
            is PeopleParameterEmpty -> {
                json.accumulate(key, JSONObject.NULL)
            }
        }
    }
    return json
}

internal fun fromJson(json: String): MutableMap<String, PeopleParameter> {
    // Other text must be a JSON array, or JSONArray throws.
    if (json == "" || json == "[]") return mutableMapOf()

    val result = mutableMapOf<String, PeopleParameter>()

    val jsonArray = JSONArray(json)
    for (arrayItemIndex in 0 until jsonArray.length()) {
        // Every element must be an object, or the cast throws. A key in a later object overwrites
        // an earlier one.
        val jsonObject = jsonArray.get(arrayItemIndex) as JSONObject
        val iterator = jsonObject.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            if (jsonObject.isNull(key)) {
                result[key] = PeopleParameterEmpty()
            } else {
                // Int values are widened to PeopleParameterLong. Values of any other type, such as
                // nested objects or arrays, are skipped.
                when (val item = jsonObject.get(key)) {
                    is Double -> {
                        result[key] = PeopleParameterDouble(item)
                    }
                    is Long -> {
                        result[key] = PeopleParameterLong(item)
                    }
                    is Boolean -> {
                        addPeopleParameterCheater(key, item, result)
                    }
                    is Int -> {
                        result[key] = PeopleParameterLong(item.toLong())
                    }
                    is String -> {
                        result[key] = PeopleParameterString(item)
                    }
                }
            }
        }
    }

    return result
}

internal fun getChangedKeys(json: String): MutableList<String> {
    // "[]" needs no special case because it parses to an empty list. Any non-string element makes
    // the cast throw.
    if (json == "") return mutableListOf()
    val result = mutableListOf<String>()
    val jsonArray = JSONArray(json)
    for (arrayItemIndex in 0 until jsonArray.length()) {
        val key = jsonArray.get(arrayItemIndex)
        result.add(key as String)
    }
    return result
}

/**
 * Both branches store a PeopleParameterBoolean with the same value, so the Cheater key gets the
 * same result as any other key. value must be a Boolean, or the cast throws.
 */
internal fun addPeopleParameterCheater(key: String, value: Any, param: MutableMap<String, PeopleParameter>) {
    if (key == PeopleReservedKeys.Cheater.value) {
        when ((value as Boolean)) {
            false -> param[key] = PeopleParameterBoolean(false)
            true -> param[key] = PeopleParameterBoolean(true)
        }
    } else {
        param[key] = PeopleParameterBoolean(value as Boolean)
    }

}
