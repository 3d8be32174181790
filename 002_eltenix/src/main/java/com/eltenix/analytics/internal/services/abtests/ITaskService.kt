package com.eltenix.analytics.internal.services.abtests

/**
 * Exposes the single timer task used for experiment activation.
 */
internal interface ITaskService {
    val activationTask: ICustomTimerTask
}
