/*
 * Calls ValidatorRules directly and checks both the result and the error it logs. A custom event
 * with an empty name gives null, and with a valid name only parameters with a nonempty key and a
 * valid value stay. Currency accrual is refused on an empty source. Once
 * Validator.numberOfCurrencies is 0, it is also refused for a currency not yet in use.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.errorLogged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Refusals the public event calls rest on; each is logged as an error naming the call.
 */
@RunWith(RobolectricTestRunner::class)
class ValidatorRulesTest {

    @Test
    fun customEventNeedsNameAndDropsBadParameters() {
        assertNull(ValidatorRules.validateCustomEvent("", mapOf("a" to 1L)))
        assertTrue(errorLogged("In the customEvent method an error has occurred: \n\teventName is empty!"))

        val result = ValidatorRules.validateCustomEvent(
            "level_won", mapOf("score" to 10L, "" to 1L, "ratio" to Double.NaN, "size" to 1.5f)
        )
        // Only score stays; the empty key, the NaN and the Float are each dropped.
        assertEquals(mapOf("score" to 10L), result!!.params)
        assertTrue(errorLogged("Parameter must be of valid type"))
    }

    @Test
    fun currencyAccrualRefusesEmptyNamesAndCurrenciesOverTheLimit() {
        assertNull(ValidatorRules.validateCurrencyAccrual("gold", 5, ""))
        assertTrue(errorLogged("source is empty!"))

        // With the limit null, accrual-gold passes, which puts it in use for the check further
        // down.
        Validator.numberOfCurrencies = null
        assertNotNull(ValidatorRules.validateCurrencyAccrual("accrual-gold", 5, "shop"))
        Validator.numberOfCurrencies = 0L
        assertNull(ValidatorRules.validateCurrencyAccrual("accrual-gems", 5, "shop"))
        assertTrue(errorLogged("limit of [0] currencies is reached"))
        // A currency already in use stays permitted.
        assertNotNull(ValidatorRules.validateCurrencyAccrual("accrual-gold", 1, "quest"))
        // numberOfCurrencies is static, so it is set back to null for other tests.
        Validator.numberOfCurrencies = null
    }
}
