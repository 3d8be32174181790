package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource

/**
 * Resources the active user spent, earned and bought on the current level, for LevelUp. The
 * getters answer null when there is nothing of that type.
 */
internal interface ILevelResourceService {

    fun addLevelResource(resource: LevelResource)

    fun getSpendResources(numberOfCurrencies: Long): Map<String, Long>?

    fun getEarnedResources(numberOfCurrencies: Long): Map<String, Long>?

    fun getBoughtResources(numberOfCurrencies: Long): Map<String, Long>?

    fun removeResourcesForActiveUser()

    fun removeAllResources()

    fun removeInactiveUsers(users: List<User>)
}
