/*
 * A user card property value that holds a Double.
 */
package com.eltenix.analytics.internal.domain.events.people

/**
 * value is a var, so the number can change in place.
 */
data class PeopleParameterDouble(var value: Double) : PeopleParameter()
