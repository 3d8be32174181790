package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.repository.android.AndroidApplication

/**
 * The host application's version, install source and the SDK's own version, read afresh on each
 * access.
 */
class ApplicationRepository(private val androidApplication: AndroidApplication) {
    val applicationData: ApplicationData
        get() = with(androidApplication) {
            ApplicationData(
                appVersion = versionName,
                bundleId = packageName,
                codeVersion = versionCode,
                installSource = installSource,
                sdkVersionName = sdkVersionName,
                sdkVersionCode = sdkVersionCode,
                platformEngine = platformEngine
            )
        }
}
