package com.eltenix.analytics.internal.platform.repository.android

import android.os.Build
import com.eltenix.core.utils.RootDetector
import java.util.TimeZone

/**
 * Device facts that need no Context: OS version, time zone, maker, model and the root check.
 */
class AndroidConstants {

    /**
     * The user-visible OS version, e.g. "14".
     */
    fun getDeviceVersionKey(): String = Build.VERSION.RELEASE ?: ""

    /**
     * Offset from UTC in seconds at the current instant, daylight saving included: UTC+3 gives
     * 10800.
     */
    fun getTimezoneOffset(): Int =
        TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000

    fun getManufacturer(): String = Build.MANUFACTURER ?: ""

    fun getModel(): String = Build.MODEL ?: ""

    fun isRooted(): Boolean = RootDetector.isDeviceRooted()
}
