/*
 * Marks a people property whose stored value is JSON null.
 */
package com.eltenix.analytics.internal.domain.events.people

internal data class PeopleParameterEmpty(
    var value: Any? = null
) : PeopleParameter()
