package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository

/**
 * Facade for A/B test calls; initialize supplies the logic and lifecycle source that the other
 * calls depend on.
 */
internal interface IAbTestProxy {
    fun initialize(abTestLogic: IAbTestLogic, lifecycleRepository: ILifecycleRepository)

    fun tryStartInvolvedExperiment()

    fun getConfig(): Map<String, Any>

    fun resetConfig()

    fun startActivity()

    fun stopActivity()
}
