/*
 * Groups screen density, physical size in inches and a resolution string into one value.
 */
package com.eltenix.analytics.internal.platform

data class DeviceResolution(
    val screenDPI: Int,
    val screenInches: Double,
    val screenResolution: String
)
