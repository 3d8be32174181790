package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.queue.QueueManager
import java.util.Timer
import java.util.TimerTask

/**
 * The expiry block runs on the incoming queue, like the rest of the A/B test logic, and only if
 * the task was neither stopped nor launched again meanwhile.
 */
internal class CustomTimerTask(override val holdUpTime: Double) : ICustomTimerTask {
    private val timer by lazy { Timer("abTestTimer", true) }

    @Volatile
    private var task: TimerTask? = null

    override val isTimeoutValid: Boolean
        get() = task != null

    override fun launchTask(block: () -> Unit) {
        stopTask()
        val newTask = object : TimerTask() {
            override fun run() {
                val expired = this
                QueueManager.runIncoming {
                    if (task !== expired) return@runIncoming
                    task = null
                    block()
                }
            }
        }
        task = newTask
        timer.schedule(newTask, (holdUpTime * 1000).toLong())
    }

    override fun stopTask() {
        task?.cancel()
        task = null
    }
}
