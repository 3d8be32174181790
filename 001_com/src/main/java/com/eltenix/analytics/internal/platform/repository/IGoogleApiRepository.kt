/*
 * Fetches the advertising id in one call, as an AdvertisingIdResult.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.AdvertisingIdResult

interface IGoogleApiRepository {
    fun getAdvertisingId(): AdvertisingIdResult
}
