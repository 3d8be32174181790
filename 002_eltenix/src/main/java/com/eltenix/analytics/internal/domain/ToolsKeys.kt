/*
 * Names the metadata keys that SdkTools reads and updates.
 */
package com.eltenix.analytics.internal.domain

internal enum class ToolsKeys(val value: String) {
    SdkVersion(value = "sdkVersion")
}
