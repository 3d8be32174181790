/*
 * Declares how currency accruals are stored, read back per user as nested maps of amounts, and
 * removed for the active user, one user, listed users or everyone.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource

/**
 * A null user means the active user.
 */
internal interface ICurrencyAccrualService {

    fun addCurrencyAccrual(resource: CurrencyAccrualResource)

    fun isContainsCurrencyAccrual(): Boolean

    fun getEarnedResources(numberOfCurrencies: Long, user: User?): Map<String, Map<String, Long>>

    fun getBoughtResources(numberOfCurrencies: Long, user: User?): Map<String, Map<String, Long>>

    fun getLastCreatedTime(user: User): Long?

    fun removeResourcesForActiveUser()

    fun removeResources(user: User)

    fun removeAllResources()

    fun removeInactiveUsers(users: List<User>)
}
