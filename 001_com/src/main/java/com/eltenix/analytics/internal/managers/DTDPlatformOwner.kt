package com.eltenix.analytics.internal.managers

/**
 * Which platform module supplies the advertising id: the Google module, the Huawei module, or
 * none (COPPA mode).
 */
internal enum class DTDPlatformOwner {
    Google,
    Huawei,
    Other
}
