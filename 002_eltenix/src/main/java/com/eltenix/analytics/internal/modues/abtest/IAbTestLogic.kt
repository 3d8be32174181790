/*
 * A/B test logic contract; AbTestLogicProxy forwards experiment, config and activity calls to it.
 */
package com.eltenix.analytics.internal.modues.abtest

internal interface IAbTestLogic {
    fun prepareCallbacks()

    fun tryStartInvolvedExperiment()

    fun getConfig(): Map<String, Any>

    fun resetConfig(): Unit

    fun startAbTestLogic(): Unit

    fun startActivity()

    fun stopActivity()
}
