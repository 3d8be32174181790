package com.eltenix.analytics.internal.backend.repository

/**
 * Resolves the active backend host and switches to fallback hosts.
 */
interface IHostResolver {
    /**
     * Returns `true` if at least one fallback host is configured.
     */
    val hasFallbacks: Boolean

    /**
     * Returns the currently active host.
     */
    fun currentHost(): String

    /**
     * Advances to the next host if [failedHost] is still the active host (concurrency guard).
     * Returns a [HostSwitchResult] describing the outcome.
     */
    fun switchToNextHost(failedHost: String): HostSwitchResult

    /**
     * Marks exhaustion.
     * Returns `true` if this is the FIRST call since the last [clearExhaustion].
     * Subsequent calls return `false`.
     */
    fun markExhaustionIfNeeded(): Boolean

    /**
     * Resets exhaustion tracking.
     */
    fun clearExhaustion()

    /**
     * Resets host cycling state.
     */
    fun reset()
}
