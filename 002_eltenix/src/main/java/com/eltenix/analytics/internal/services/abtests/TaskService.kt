/*
 * Builds both timer tasks at construction, each from its own hold-up value.
 */
package com.eltenix.analytics.internal.services.abtests

internal class TaskService(configHoldUp: Double, activationHoldUp: Double) : ITaskService {
    override val configTask: ICustomTimerTask = CustomTimerTask(configHoldUp)

    override var activationTask : ICustomTimerTask = CustomTimerTask(activationHoldUp)
}
