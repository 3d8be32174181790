package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The earned and bought maps a currency accrual event carries: amounts add up per source and name,
 * and the count limit takes only rows of the asked type.
 */
@RunWith(RobolectricTestRunner::class)
class CurrencyAccrualServiceTest {

    @Test
    fun amountsAddUpAndTheLimitCountsRowsOfTheAskedType() {
        val stack = ServicesStack()
        val service = CurrencyAccrualService(stack.stateManager, stack.coreFactory.currencyAccrualResourcesRepository)
        service.addCurrencyAccrual(CurrencyAccrualResource(type = DTDAccrualType.Bought, name = "gems", amount = 4, source = "shop"))
        service.addCurrencyAccrual(CurrencyAccrualResource(type = DTDAccrualType.Earned, name = "gold", amount = 5, source = "quest"))
        service.addCurrencyAccrual(CurrencyAccrualResource(type = DTDAccrualType.Earned, name = "gold", amount = 2, source = "quest"))

        assertEquals(mapOf("quest" to mapOf("gold" to 7L)), service.getEarnedResources(1, null))
        assertEquals(mapOf("shop" to mapOf("gems" to 4L)), service.getBoughtResources(1, null))
    }
}
