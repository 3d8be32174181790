/*
 * Builds each platform repository from the shared Context on first access and keeps it for the
 * life of this RepositoryDI. PUBLICATION mode lets threads race through an initializer, so a
 * constructor may run more than once while only the first stored result is returned to everyone.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.repository.android.AndroidApplication
import com.eltenix.analytics.internal.platform.repository.android.AndroidConstants
import com.eltenix.analytics.internal.platform.repository.android.AndroidContextAPI
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerClient
import com.eltenix.analytics.internal.platform.repository.utils.ElteNixUdid

class RepositoryDI(val context: Context) {
    internal val applicationRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ApplicationRepository(AndroidApplication(context))
    }

    internal val deviceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // DeviceRepository gets its own AndroidConstants, AndroidContextAPI and ElteNixUdid
        // instances, not shared with the other repositories.
        DeviceRepository(
            AndroidConstants(),
            AndroidContextAPI(context),
            ElteNixUdid()
        )
    }

    internal val googleApiRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        GoogleApiRepository(context)
    }

    internal val playServiceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        PlayServiceRepository(
            ReferrerClient(context)
        )
    }

    internal val huaweiApiRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        HuaweiApiRepository(context)
    }
}
