package com.eltenix.analytics.external

/**
 * Whether the user allows tracking. Unknown leaves the stored choice unchanged.
 */
enum class DTDTrackingStatus {
    Unknown,
    Enable,
    Disable
}
