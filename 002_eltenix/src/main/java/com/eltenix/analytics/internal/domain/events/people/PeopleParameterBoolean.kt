/*
 * Holds a true or false people property for storage and sending.
 */
package com.eltenix.analytics.internal.domain.events.people

internal data class PeopleParameterBoolean(
    var value: Boolean
) : PeopleParameter()
