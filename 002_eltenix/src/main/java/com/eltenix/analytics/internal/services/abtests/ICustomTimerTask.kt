package com.eltenix.analytics.internal.services.abtests

/**
 * A one-shot waiting timer of the A/B test module.
 */
internal interface ICustomTimerTask {
    /**
     * The waiting time in seconds.
     */
    val holdUpTime: Double

    /**
     * True from launchTask until the timer expires or stopTask is called.
     */
    val isTimeoutValid: Boolean

    /**
     * Starts the timer anew; block runs on the incoming queue when the time is over.
     */
    fun launchTask(block: () -> Unit)

    fun stopTask()
}
