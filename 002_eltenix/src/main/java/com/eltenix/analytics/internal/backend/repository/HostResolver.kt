package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import java.util.concurrent.Executors

/**
 * Keeps track of the active host and rotates from the primary host to the configured fallback hosts.
 * All state is accessed on a single-threaded queue.
 */
class HostResolver(
    private val primaryHost: String,
    private val fallbackHosts: List<String>,
) : IHostResolver {

    /**
     * Rebuilt on each access; index 0 is always the primary host.
     */
    private val allHosts get() = listOf(primaryHost) + fallbackHosts

    private var activeIndex = 0

    /** Whether exhaustion has already been marked since the last [clearExhaustion]. */
    private var exhaustionLogged = false
    /**
     * One thread runs all state changes in order; submit().get() blocks the caller until its task
     * has run.
     */
    private val queue = Executors.newSingleThreadExecutor()

    /** True if at least one fallback host is configured. */
    override val hasFallbacks: Boolean get() = fallbackHosts.isNotEmpty()

    /** Returns the currently active host. */
    override fun currentHost(): String = queue.submit<String> { allHosts[activeIndex] }.get()

    /**
     * Atomically sets [exhaustionLogged] from false to true.
     * Returns true if this is the FIRST call since the last [clearExhaustion].
     * Subsequent calls return false.
     */
    override fun markExhaustionIfNeeded(): Boolean = queue.submit<Boolean> {
        if (exhaustionLogged) {
            false
        } else {
            exhaustionLogged = true
            true
        }
    }.get()

    /**
     * Advances to the next host if [failedHost] is still the active host (concurrency guard).
     * Returns a [HostSwitchResult] describing the outcome.
     */
    override fun switchToNextHost(failedHost: String): HostSwitchResult = queue.submit<HostSwitchResult> {
        // Another caller may have already switched past this failedHost.
        if (allHosts[activeIndex] != failedHost) {
            return@submit HostSwitchResult.AlreadySwitched(allHosts[activeIndex])
        }
        // With primary A and fallbacks [B, C], A switches to B, a late call for A gets
        // AlreadySwitched(B), and C returns Exhausted.
        val nextIndex = activeIndex + 1
        // Exhausted leaves activeIndex on the last host; only reset returns to the primary.
        if (nextIndex >= allHosts.size) {
            return@submit HostSwitchResult.Exhausted
        }
        try {
            activeIndex = nextIndex
            return@submit HostSwitchResult.Switched(from = failedHost, to = allHosts[activeIndex])
        } catch (e: Exception) {
            Logger.error(TAG, e)
            return@submit HostSwitchResult.Exhausted
        }
    }.get()

    /** Resets exhaustion tracking. */
    override fun clearExhaustion() {
        // Not awaited, but calls queued after it still run after it.
        queue.execute { exhaustionLogged = false }
    }

    /** Resets host cycling state. */
    override fun reset() {
        queue.execute {
            activeIndex = 0
            exhaustionLogged = false
        }
    }

    private companion object {
        const val TAG = "[Backend Module]"
    }
}
