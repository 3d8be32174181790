/*
 * Tracks, per active project, whether the restore-history event has been sent, in one
 * SubscriptionInfo row. Every call goes through currentSubInfo, so the first access for a project
 * creates and stores that row with its default flag. Marking or resetting flips the flag and
 * writes the row back by its _id key. isHistoryNeedReset compares the project's cached
 * subscription config version with one from a new config entry to decide when the flag should be
 * cleared.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionInfo
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal class SubscriptionService(
    private val stateManager: IStateManager,
    private val subscriptionRepository: IRepository
) : ISubscriptionService {

    // Returns the stored info of the active project, creating and storing it when absent
    private fun currentSubInfo(): SubscriptionInfo =
        stateManager.activeProject.let { activeProject ->
            (subscriptionRepository.getAll(SubscriptionInfo.getColumnsTypes()) as List<SubscriptionInfo>)
                .firstOrNull { it.projectId == activeProject.idKey }
                ?: SubscriptionInfo(projectId = activeProject.idKey).also { subscriptionRepository.insert(it) }
        }

    /**
     * A project with a freshly created row needs a restore unless that row starts with the flag
     * set.
     */
    override fun isNeedRestoreHistory(): Boolean = !currentSubInfo().alreadySendRestoreEvent

    override fun markAsSendRestoredHistory() {
        currentSubInfo().let { subInfo ->
            subInfo.alreadySendRestoreEvent = true
            // The model comes from the repository's own cached list, so the repository can find it
            // and replace its cache entry after the database write.
            subscriptionRepository.update(
                listOf(EventParam("_id", SqlValue.Long(subInfo.idKey))), subInfo
            )
        }
    }

    /**
     * Clears the flag so isNeedRestoreHistory returns true again and the restore event can be sent
     * once more.
     */
    override fun resetHistoryMark() {
        currentSubInfo().let { subInfo ->
            subInfo.alreadySendRestoreEvent = false
            subscriptionRepository.update(
                listOf(EventParam("_id", SqlValue.Long(subInfo.idKey))), subInfo
            )
        }
    }

    /**
     * A version of 0 on either side never asks for a reset; for example cached 3 and new 5 gives
     * true, cached 5 and new 5 gives false, cached 0 and new 5 gives false.
     */
    override fun isHistoryNeedReset(config: ConfigEntry): Boolean =
        stateManager.activeProject.configuration.sbsConfigVersion.let { cachedVer ->
            config.sbsConfigVersion.let { newerVer ->
                if (cachedVer != 0L && newerVer != 0L) cachedVer != newerVer else false
            }
        }
}
