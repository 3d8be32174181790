package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.managers.IStateManager
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.runBlocking

internal class TimerService(
        private val stateManager: IStateManager
) : ITimerService {

    private var aliveTask: TimerTask? = null
    private var requestTask: TimerTask? = null
    private var activityTask: TimerTask? = null
    private var currencyAccrualTask: TimerTask? = null

    override var onAliveTimerTick: (() -> Unit)? = null
    override var onRequestTimerTick: (() -> Unit)? = null
    override var onActivityTimerTick: (() -> Unit)? = null
    override var onCurrencyAccrualTimerTick: (() -> Unit)? = null

    /**
     * Each call starts a new Timer, which stops when its task is cancelled. The first tick comes
     * after one interval and then repeats every interval. Timer.schedule throws if the interval is
     * zero or negative. The callback is captured at this point, so reassigning an onXxxTick later
     * does not affect a running task.
     */
    private fun createTimer(call: (() -> Unit)?, interval: Long): TimerTask {
        val timer = Timer()
        val timerTask = object : TimerTask() {
            override fun run() {
                call?.invoke()
            }

            override fun cancel(): Boolean = super.cancel().also { timer.cancel() }
        }
        timer.schedule(timerTask, interval, interval)
        return timerTask
    }

    override fun resetTimers() {
        // Stopping before starting prevents two tasks of the same kind from ticking at once.
        stopTimers()
        startTimers()
    }

    /**
     * Restarts the countdown, so the next tick comes a full interval from now.
     */
    override fun resetRequestTimer() {
        requestTask?.cancel()
        requestTask = null
        val project = stateManager.activeProject
        requestTask = createTimer(onRequestTimerTick, project.configuration.timeForRequest.toLong())
    }

    override fun resetAliveTimer() {
        aliveTask?.cancel()
        aliveTask = null
        val project = stateManager.activeProject
        aliveTask = createTimer(onAliveTimerTick, project.configuration.aliveTimeout.toLong())
    }

    override fun startTimers() = runBlocking {
        val project = stateManager.activeProject
        val aliveTimeout = project.configuration.aliveTimeout.toLong()
        val accrualTimeout = project.configuration.currencyAggregationTimeout.toLong()
        aliveTask = createTimer(onAliveTimerTick, aliveTimeout)
        requestTask = createTimer(onRequestTimerTick, project.configuration.timeForRequest.toLong())
        // Activity timer ticks every 15 seconds
        activityTask = createTimer(onActivityTimerTick, 15000L)
        currencyAccrualTask = createTimer(onCurrencyAccrualTimerTick, accrualTimeout)
        // Makes runBlocking return Unit to match the interface signature.
        Unit
    }

    override fun stopTimers() {
        aliveTask?.cancel()
        aliveTask = null
        requestTask?.cancel()
        requestTask = null
        activityTask?.cancel()
        activityTask = null
        currencyAccrualTask?.cancel()
        currencyAccrualTask = null
    }
}
