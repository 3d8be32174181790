/*
 * Unwraps a typed PeopleParameter into its plain Kotlin value and passes that to a caller's
 * callback, so DTDUserCard.getValue can hand back a String, Long, Double or Boolean rather than
 * the internal wrapper types.
 */
package com.eltenix.analytics.external.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString

class PeopleValueAdapter(
    private val callback: (value: Any?) -> Unit
) : (PeopleParameter?) -> Unit {
    override operator fun invoke(value: PeopleParameter?) {
        // A null parameter and any other PeopleParameter subtype both reach the callback as null.
        when(value) {
            is PeopleParameterString -> callback(value.value)
            is PeopleParameterLong -> callback(value.value)
            is PeopleParameterDouble -> callback(value.value)
            is PeopleParameterBoolean -> callback(value.value)
            else -> callback(null)
        }
    }
}
