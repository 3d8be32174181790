/*
 * Declares the internal contract for project and device state shared across the SDK. It has two
 * mutable flags, for referrer delivery and tracking availability, and read-only device, app,
 * advertising and identifier data. Its operations apply a backend ConfigEntry, turn JSON purchase
 * records into Transaction objects and report counts. Callers depend on this interface, not on the
 * type that implements it.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.events.correncyPayment.Transaction
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import org.json.JSONObject

internal interface IProjectService {

    var isRefererSent: Boolean

    var trackingAvailable: Boolean

    val isUserCounting: Boolean

    val sdkVersion: String

    val appData: ApplicationData

    val deviceConstants: DeviceConstants

    val deviceResolution: DeviceResolution

    val advertisingId: AdvertisingIdResult

    /**
     * The referrer comes back through a callback rather than a return value, so the callback may
     * run after this call has returned.
     */
    fun getReferrerData(installReferrer: (String) -> Unit)

    val deviceIdentifiers: DeviceIdentifiers

    fun applyConfig(config: ConfigEntry)

    fun checkIfNeedRemoveUsersData(): Boolean

    /**
     * Each input is a raw JSONObject, and the output is typed Transaction objects. The signature
     * does not require the output list to be the same size as the input list.
     */
    fun getActualPurchaseList(list: List<JSONObject>): List<Transaction>

    fun updateValidator()

    fun paramsCount(): Int

    val obfuscatedAccountId: String

    val numberOfCurrencies: Long

    fun getUserCardKeysCount(): Long

    val deviceOwner: DTDPlatformOwner
}
