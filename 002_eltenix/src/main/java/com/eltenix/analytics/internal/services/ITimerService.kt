/*
 * Contract for four timers, each signalling ticks through its own nullable callback, with controls
 * to start, stop or reset them.
 */
package com.eltenix.analytics.internal.services

internal interface ITimerService {

    var onAliveTimerTick: (() -> Unit)?

    var onRequestTimerTick: (() -> Unit)?

    var onActivityTimerTick: (() -> Unit)?

    var onCurrencyAccrualTimerTick: (() -> Unit)?

    fun startTimers()

    fun stopTimers()

    fun resetTimers()

    /**
     * Only the request and alive timers have their own single reset.
     */
    fun resetRequestTimer()

    fun resetAliveTimer()
}
