package com.eltenix.google

/**
 * What GoogleAdvertising reports: the advertising id with its limit-ad-tracking flag, or the
 * message of the failure that kept it from being read.
 */
sealed class AdvertisingData {
    /**
     * token may be null when the ad service has no id to give.
     */
    data class GoogleAdvertisingId(val token: String?, val isLimitAdTrackingEnabled: Boolean) : AdvertisingData()
    data class ExceptionData(val message: String) : AdvertisingData()
}
