/*
 * Groups a log tag and three platform names as compile-time string constants.
 */
package com.eltenix.analytics.internal.utils

class BuildConfigData {
    companion object {
        const val TAG = "ElteNix"
        const val Native = "Native"
        const val Unity = "Unity"
        const val Unreal = "Unreal"
    }
}
