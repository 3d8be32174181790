package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.helpfultools.Version
import org.json.JSONArray

/**
 * True when any element matches; for a JSONArray argument, true when the two arrays share an
 * element. Empty gives false.
 */
fun <T> JSONArray.contains(obj: T): Boolean {
    var flag = false
    for (i: Int in 0 until length()) {
        flag = when(obj) {
            is String -> get(i).equals(obj as String)
            is JSONArray -> obj.contains(get(i))
            is Version -> get(i).equals(obj.version)
            else -> get(i) == obj
        }

        if (flag)
            break
    }
    return flag
}

fun <T> List<T>.add(element: T): List<T> {
    val newList = toMutableList()
    newList.add(element)
    return newList
}
