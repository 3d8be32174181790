/*
 * Sealed result of an advertising-ID lookup: its nested cases carry a nullable token with its
 * limit flag, or an error message.
 */
package com.eltenix.analytics.internal.platform

sealed class AdvertisingIdResult {
    data class AdvertisingId(val token: String?, val isLimitAdTrackingEnabled: Boolean) : AdvertisingIdResult()
    data class ExceptionData(val message: String) : AdvertisingIdResult()
}
