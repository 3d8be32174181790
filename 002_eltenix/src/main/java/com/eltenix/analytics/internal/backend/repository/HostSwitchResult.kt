package com.eltenix.analytics.internal.backend.repository

/**
 * Outcome of [HostResolver.switchToNextHost].
 */
sealed class HostSwitchResult {
    /**
     * Successfully switched from [from] to [to].
     */
    data class Switched(val from: String, val to: String) : HostSwitchResult()

    /** Already on the last configured host; cannot switch further. */
    object Exhausted : HostSwitchResult()

    /** The active host had already moved past the failed host; [host] is the active one. */
    data class AlreadySwitched(val host: String) : HostSwitchResult()
}
