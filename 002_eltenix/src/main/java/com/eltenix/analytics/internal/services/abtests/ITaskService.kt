package com.eltenix.analytics.internal.services.abtests

/**
 * Exposes the timer tasks used for experiment activation and for waiting for the config.
 */
internal interface ITaskService {
    val configTask: ICustomTimerTask
    val activationTask: ICustomTimerTask
}
