package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.events.correncyPayment.Transaction
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.validator.Validator
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * The active project's settings and configuration, and the device data of the state manager.
 * Changes to the project are written to the projects table at once.
 */
internal class ProjectService(
    private val stateManager: IStateManager,
    private val projectRepository: IRepository
) : IProjectService {

    private val project: Project
        get() = stateManager.activeProject

    private fun saveProject() {
        val project = project
        projectRepository.update(listOf(EventParam("_id", SqlValue.Long(project.idKey))), project)
    }

    override var isRefererSent: Boolean
        get() = project.isReferralSent
        set(value) {
            project.isReferralSent = value
            saveProject()
        }

    override var trackingAvailable: Boolean
        get() = project.trackingAvailable
        set(value) {
            project.trackingAvailable = value
            saveProject()
        }

    override val isUserCounting: Boolean
        get() = project.configuration.userCounting

    override val sdkVersion: String
        get() = stateManager.appData.sdkVersionName

    override val appData: ApplicationData
        get() = stateManager.appData

    override val deviceConstants: DeviceConstants
        get() = stateManager.deviceConstants

    override val deviceResolution: DeviceResolution
        get() = stateManager.deviceResolution

    override val advertisingId: AdvertisingIdResult
        get() = stateManager.advertisingId

    override fun getReferrerData(installReferrer: (String) -> Unit) {
        stateManager.getReferrerData(installReferrer)
    }

    override val deviceIdentifiers: DeviceIdentifiers
        get() = stateManager.activeDeviceIdentifiers

    /**
     * The new configuration is stored with the time it was saved, and the validator takes its
     * limits and exclusions at once.
     */
    override fun applyConfig(config: ConfigEntry) {
        val project = project
        project.configuration = config
        project.savedTime = System.currentTimeMillis()
        saveProject()
        updateValidator()
    }

    /**
     * Without user counting only the active user's data is kept.
     */
    override fun checkIfNeedRemoveUsersData(): Boolean = !project.configuration.userCounting

    /**
     * Groups the purchases by their productId: each product with the orderIds of its purchases.
     * Purchases without a productId are left out.
     */
    override fun getActualPurchaseList(list: List<JSONObject>): List<Transaction> {
        val transactions = LinkedHashMap<String, JSONArray>()
        for (purchase in list) {
            val productId = purchase.optString("productId")
            if (productId.isEmpty()) continue
            val ids = transactions.getOrPut(productId) { JSONArray() }
            val orderId = purchase.optString("orderId")
            if (orderId.isNotEmpty()) ids.put(orderId)
        }
        return transactions.map { Transaction(it.key, it.value) }
    }

    override fun updateValidator() {
        val configuration = project.configuration
        Validator.excludedOptions = configuration.exclude?.excludeEvents
        Validator.numberOfCurrencies = configuration.numberOfCurrencies
    }

    override fun paramsCount(): Int = project.configuration.eventParamsCount

    /**
     * A one-way hash (SHA-256, hex) of the active user's id, or of the device id for a user
     * without one, as billing asks for an obfuscated account id.
     */
    override val obfuscatedAccountId: String
        get() {
            val accountId = stateManager.getActiveUser().userId ?: deviceIdentifiers.deviceIdentifier
            val digest = MessageDigest.getInstance("SHA-256").digest(accountId.toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it) }
        }

    override val numberOfCurrencies: Long
        get() = project.configuration.numberOfCurrencies

    override fun getUserCardKeysCount(): Long = project.configuration.userCardKeysCount

    override val deviceOwner: DTDPlatformOwner
        get() = stateManager.deviceOwner
}
