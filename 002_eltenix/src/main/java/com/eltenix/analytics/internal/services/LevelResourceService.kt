/*
 * Stores per-user level resources in one table and answers per-type amounts for the level-up
 * event. A lookup by user, type and name decides between update and insert, and the getters read
 * the same table with a cap on names. Removal works by a list of user ids or clears the whole
 * table.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResourceType
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IResourceRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Keeps one row per user, type and name, and adds each new amount into that row. Nothing is
 * gathered while the user's resource aggregation is off (after a level was set rather than
 * reached by a level-up).
 */
internal class LevelResourceService(
    private val stateManager: IStateManager,
    private val levelResourceRepository: IResourceRepository
) : ILevelResourceService {

    /**
     * The table name is passed only to deleteByUser; the other reads and writes go through the
     * repository without it.
     */
    private val tableName = "levelResource"

    private fun getAllResources(): List<LevelResource> =
        levelResourceRepository.getAll(LevelResource.getColumnsTypes()) as List<LevelResource>

    override fun addLevelResource(resource: LevelResource) {
        val user = stateManager.getActiveUser()
        // While tracking is off for the project or the user's aggregation flag is false, the
        // resource is dropped, not kept for later.
        if (!stateManager.activeProject.trackingAvailable || !user.resourceAggregationEnable) return
        // The userId is set before the lookup, so an inserted row belongs to the active user.
        resource.userId = user.idKey

        val currentResource = getAllResources()
            .firstOrNull { it.userId == user.idKey && it.type == resource.type && it.name == resource.name }
        if (currentResource != null) {
            // For example, a stored Earned row for gold at 30 plus a new 20 is updated to 50 under
            // its own _id.
            currentResource.amount = currentResource.amount + resource.amount
            levelResourceRepository.update(
                listOf(EventParam("_id", SqlValue.Long(currentResource.idKey))),
                currentResource
            )
            Logger.debug("Update level resources: $currentResource")
        } else {
            levelResourceRepository.insert(resource)
            Logger.debug("Insert level resources: $resource")
        }
    }

    /**
     * Like the currency accrual service, the limit applies to the user's rows of this type.
     */
    private fun getResources(type: LevelResourceType, numberOfCurrencies: Long): Map<String, Long>? {
        val user = stateManager.getActiveUser()
        // LinkedHashMap keeps the rows in repository order, and a repeated name overwrites the
        // earlier amount.
        val result = LinkedHashMap<String, Long>()
        getAllResources()
            .filter { it.userId == user.idKey }
            .filter { it.type == type }
            .take(numberOfCurrencies.toInt())
            .forEach { result[it.name] = it.amount }
        // An empty map becomes null, so a type with nothing gathered can be left out by the
        // caller.
        return result.ifEmpty { null }
    }

    override fun getSpendResources(numberOfCurrencies: Long): Map<String, Long>? =
        getResources(LevelResourceType.Spent, numberOfCurrencies)

    override fun getEarnedResources(numberOfCurrencies: Long): Map<String, Long>? =
        getResources(LevelResourceType.Earned, numberOfCurrencies)

    override fun getBoughtResources(numberOfCurrencies: Long): Map<String, Long>? =
        getResources(LevelResourceType.Bought, numberOfCurrencies)

    override fun removeResourcesForActiveUser() {
        // Matches the userId column against the active user's idKey; other users' rows stay.
        levelResourceRepository.deleteByUser(
            tableName = tableName,
            columnName = "userId",
            listOf(stateManager.getActiveUser().idKey)
        )
    }

    override fun removeAllResources() {
        levelResourceRepository.deleteAll()
    }

    override fun removeInactiveUsers(users: List<User>) {
        // Deletes the rows of every listed user, matched by idKey.
        levelResourceRepository.deleteByUser(
            tableName = tableName,
            columnName = "userId",
            users.map { it.idKey })
    }
}
