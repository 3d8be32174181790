package com.eltenix.analytics.internal.storage

/**
 * Returns the first param with this name, or null when none matches.
 */
internal fun List<EventParam>.containsName(name: String): EventParam? = firstOrNull { it.name == name }

/**
 * The same lookup, called as a plain function.
 */
@JvmName("containsNameInList")
internal fun containsName(list: List<EventParam>, name: String): EventParam? = list.containsName(name)
