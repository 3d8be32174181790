/*
 * The companion object holds mutable SDK-wide values: the version string and two waiting settings.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class SdkConstraints {
    companion object {
        // Change SDK version here
        var sdkVersion = "2.5.0"

        var abConfigWaiting = 0.0

        var abGroupWaiting = 10.0
    }
}
