/*
 * Keeps per-user currency accrual totals in a resource repository and reads them back grouped by
 * source. Writes go through addCurrencyAccrual, which folds each incoming amount into the existing
 * row with the same user, type, source and name, or inserts a new row when none matches. Reads
 * load every row and filter by user id in memory; the two getters also filter by accrual type
 * before grouping. The state manager supplies the active user, used when no user is passed, and
 * the project flag that gates writes.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IResourceRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal class CurrencyAccrualService(
    private val stateManager: IStateManager,
    private val currencyAccrualRepository: IResourceRepository
) : ICurrencyAccrualService {

    /**
     * Builds a map of source to (name to amount) for one accrual type. For example, rows (shop,
     * gold, 5) and (shop, gems, 2) give {shop: {gold: 5, gems: 2}}; a later row with the same
     * source and name replaces the earlier amount.
     */
    private fun getResources(
        type: DTDAccrualType,
        numberOfCurrencies: Long,
        user: User?
    ): Map<String, Map<String, Long>> {
        // A null user falls back to whichever user the state manager reports as active.
        val realUser = user ?: stateManager.getActiveUser()
        // The limit applies after the type filter, so only rows of this type count toward it. A
        // negative count makes take throw.
        return (currencyAccrualRepository.getAll(columnsTypes = CurrencyAccrualResource.columnsTypes) as List<CurrencyAccrualResource>)
            .filter { it.userId == realUser.idKey }
            .filter { it.type == type }
            .take(numberOfCurrencies.toInt())
            .let {
                val result = mutableMapOf<String, Map<String, Long>>()
                for (resource in it) {
                    if (result.containsKey(resource.source)) {
                        // Stored inner maps are read-only, so the entry is copied, extended and
                        // written back under the same source.
                        result[resource.source]?.toMutableMap()?.apply { put(resource.name, resource.amount) }?.let {
                            result[resource.source] = it
                        }
                    } else {
                        result[resource.source] = mapOf(resource.name to resource.amount)
                    }
                }
                result.toMap()
            }
    }

    /**
     * The active user is fetched before the tracking check, and when tracking is off the call
     * returns without touching storage.
     */
    override fun addCurrencyAccrual(resource: CurrencyAccrualResource) {
        val user = stateManager.getActiveUser()
        if (!stateManager.activeProject.trackingAvailable) return
        // The incoming resource is stamped with the active user's id, so both the lookup below and
        // a possible insert use that id.
        resource.userId = user.idKey

        val currentResource = (currencyAccrualRepository.getAll(CurrencyAccrualResource.columnsTypes) as List<CurrencyAccrualResource>)
            .firstOrNull { it.userId == user.idKey && it.type == resource.type && it.source == resource.source && it.name == resource.name }

        // On a match only the stored row's amount changes and the incoming resource is not stored;
        // the sum is clamped to the Int range. For example, current 2,147,483,600 plus 100 passes
        // Int.MAX_VALUE by 53, so the stored value becomes 2,147,483,647 and an error is logged.
        if (currentResource != null) {
            if(currentResource.amount > 0){
                if (resource.amount <= Int.MAX_VALUE - currentResource.amount) {
                    currentResource.amount = currentResource.amount + resource.amount
                } else {
                    currentResource.amount = Int.MAX_VALUE.toLong()
                    Logger.error("CA resource: ${resource.name} is overflow")
                }
            }else {
                // With a current amount of zero or below only the lower bound is checked: current
                // -10 plus -5 passes because -2,147,483,638 <= -5, giving -15.
                if (resource.amount >= Int.MIN_VALUE - currentResource.amount ) {
                    currentResource.amount = currentResource.amount + resource.amount
                } else {
                    currentResource.amount = Int.MIN_VALUE.toLong()
                    Logger.error("CA resource: ${resource.name} is overflow")
                }
            }
            // The row is located through its _id column, so the existing row's own key is used,
            // not the incoming resource's.
            currencyAccrualRepository.update(
                listOf(
                    EventParam(
                        name = "_id",
                        value = SqlValue.Long(currentResource.idKey)
                    )
                ),
                currentResource
            )
            Logger.debug("Update CA resources: $currentResource")
        } else {
            currencyAccrualRepository.insert(resource)
            Logger.debug("Insert CA resources: $resource")
        }
    }

    override fun isContainsCurrencyAccrual(): Boolean {
        val user = stateManager.getActiveUser()
        // True as soon as any stored row belongs to the active user, whatever its type.
        return (currencyAccrualRepository.getAll(CurrencyAccrualResource.columnsTypes) as List<CurrencyAccrualResource>)
            .any { it.userId == user.idKey }
    }

    override fun getEarnedResources(
        numberOfCurrencies: Long,
        user: User?
    ): Map<String, Map<String, Long>> {
        return getResources(DTDAccrualType.Earned, numberOfCurrencies, user)
    }

    override fun getBoughtResources(
        numberOfCurrencies: Long,
        user: User?
    ): Map<String, Map<String, Long>> {
        return getResources(DTDAccrualType.Bought, numberOfCurrencies, user)
    }

    /**
     * Gives null when the user has no stored rows, otherwise the largest timestamp among them.
     */
    override fun getLastCreatedTime(user: User): Long? {
        return (currencyAccrualRepository.getAll(columnsTypes = CurrencyAccrualResource.columnsTypes) as List<CurrencyAccrualResource>)
            .filter { it.userId == user.idKey }
            .maxOfOrNull { it.timestamp }
    }

    /**
     * Deletes every row whose userId column matches the active user's id; removeResources does the
     * same for a given user.
     */
    override fun removeResourcesForActiveUser() {
        val user = stateManager.getActiveUser()
        currencyAccrualRepository.deleteByUser(
            tableName = "currencyAccrualResources",
            columnName = "userId",
            listOf(user.idKey)
        )
    }

    override fun removeResources(user: User) {
        currencyAccrualRepository.deleteByUser(
            tableName = "currencyAccrualResources",
            columnName = "userId",
            listOf(user.idKey)
        )
    }

    /**
     * Clears the rows of every user, not only the active one.
     */
    override fun removeAllResources() {
        currencyAccrualRepository.deleteAll()
    }

    /**
     * A single delete call covers the ids of all listed users.
     */
    override fun removeInactiveUsers(users: List<User>) {
        currencyAccrualRepository.deleteByUser(
            tableName = "currencyAccrualResources",
            columnName = "userId",
            users.map { it.idKey })
    }
}
