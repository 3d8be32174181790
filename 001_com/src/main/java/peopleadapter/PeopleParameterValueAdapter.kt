/*
 * Function object that unwraps a PeopleParameter into its raw string, long, double or boolean
 * value and passes that value to the callback. A null parameter, or any other subtype, calls the
 * callback with null. The callback runs exactly once per invocation.
 */
package peopleadapter

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString

class PeopleParameterValueAdapter(private val callback: (Any?) -> Unit): (PeopleParameter?) -> Unit {
    override fun invoke(parameter: PeopleParameter?) {
        when(parameter) {
            is PeopleParameterString -> callback(parameter.value)
            is PeopleParameterLong -> callback(parameter.value)
            is PeopleParameterDouble -> callback(parameter.value)
            is PeopleParameterBoolean -> callback(parameter.value)
            else -> callback(null)
        }
    }
}
