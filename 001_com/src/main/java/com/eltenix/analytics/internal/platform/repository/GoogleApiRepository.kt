/*
 * Converts the result of GoogleAdvertising into this module's AdvertisingIdResult, giving callers
 * either the token with its limit-ad-tracking flag or an exception message.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.google.AdvertisingData
import com.eltenix.google.GoogleAdvertising

class GoogleApiRepository(private val context: Context) : IGoogleApiRepository {
    override fun getAdvertisingId(): AdvertisingIdResult {
        // A new GoogleAdvertising is built on each call, and the when covers both AdvertisingData
        // cases with no else branch.
        return when (val advertisingData = GoogleAdvertising(context).getAdvertisingId()) {
            is AdvertisingData.GoogleAdvertisingId -> {
                AdvertisingIdResult.AdvertisingId(advertisingData.token, advertisingData.isLimitAdTrackingEnabled)
            }
            is AdvertisingData.ExceptionData -> {
                AdvertisingIdResult.ExceptionData(advertisingData.message)
            }
        }
    }
}
