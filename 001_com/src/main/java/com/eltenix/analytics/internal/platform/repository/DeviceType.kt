package com.eltenix.analytics.internal.platform.repository

/**
 * Device classes; type is the code sent in the device info event.
 */
enum class DeviceType(val type: Int) {
    UNKNOWN(0),
    WATCH(1),
    PHONE(2),
    TABLET(3),
    TV(4),
    SIMULATOR(5)
}
