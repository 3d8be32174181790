package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.HuaweiTokenData

/**
 * Huawei's advertising-id service. Huawei Mobile Services are not part of this build, so no token
 * can be read: the result carries no token and says why. It is asked only when the Huawei module
 * class is present (DeviceManager).
 */
class HuaweiApiRepository(context: Context) {
    fun getHuaweiTokenData(): HuaweiTokenData =
        HuaweiTokenData(null, false, "Huawei Mobile Services are not available")
}
