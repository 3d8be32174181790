package com.eltenix.google

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * The Google module: reads the advertising id through Play services' AdvertisingIdClient. The
 * analytics core looks this class up by name to learn that the module is present.
 *
 * getAdvertisingId blocks while Play services answers, so it must not be called on the main
 * thread (Play services throws there, and that comes back as ExceptionData).
 */
class GoogleAdvertising(private val context: Context) {

    /**
     * Never throws: any failure, including Play services missing from the application, is
     * returned as ExceptionData carrying its text.
     */
    fun getAdvertisingId(): AdvertisingData {
        return try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            AdvertisingData.GoogleAdvertisingId(info.id, info.isLimitAdTrackingEnabled)
        } catch (e: Exception) {
            AdvertisingData.ExceptionData("Error while get AdvertiserID: $e")
        } catch (e: NoClassDefFoundError) {
            AdvertisingData.ExceptionData("Error while get AdvertiserID: $e")
        }
    }
}
