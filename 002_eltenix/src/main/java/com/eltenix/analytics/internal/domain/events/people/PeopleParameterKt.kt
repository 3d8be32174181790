/*
 * Coerces a PeopleParameter to a numeric form or unwraps it: the two numeric variants convert into
 * each other, and any other variant becomes zero.
 */
@file:JvmName("PeopleParameterKt")

package com.eltenix.analytics.internal.domain.events.people

fun PeopleParameter.toDouble(): PeopleParameterDouble {
    return when (this) {
        is PeopleParameterDouble -> PeopleParameterDouble(value)
        is PeopleParameterLong -> PeopleParameterDouble(value.toDouble())
        else -> PeopleParameterDouble(0.0)
    }
}

/**
 * A Double becomes a Long by truncating toward zero, so 2.9 gives 2 and -2.9 gives -2.
 */
fun PeopleParameter.toLong(): PeopleParameterLong {
    return when (this) {
        is PeopleParameterDouble -> PeopleParameterLong(value.toLong())
        is PeopleParameterLong -> PeopleParameterLong(value)
        else -> PeopleParameterLong(0L)
    }
}

/**
 * This when has no else branch, so it compiles only while these five subclasses cover the whole
 * sealed hierarchy, and a new subclass needs its own branch here.
 */
fun PeopleParameter.getValue(): Any? {
    return when (this) {
        is PeopleParameterString -> value
        is PeopleParameterBoolean -> value
        is PeopleParameterLong -> value
        is PeopleParameterDouble -> value
        is PeopleParameterEmpty -> null
    }
}
