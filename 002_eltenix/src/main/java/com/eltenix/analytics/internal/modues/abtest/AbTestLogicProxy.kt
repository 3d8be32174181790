/*
 * Forwards A/B test calls to an IAbTestLogic set by initialize, and ties it to app lifecycle
 * events. Most calls are wrapped in QueueManager.runIncoming and use the logic only if it is set.
 * The exception is getConfig, which reads the logic on the calling thread.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class AbTestLogicProxy : IAbTestProxy {

    /**
     * Stays null until initialize runs. Each forwarding call checks it with a safe call, so early
     * calls either do nothing or log an error.
     */
    var abTestLogic: IAbTestLogic? = null

    /**
     * Maps foreground to startActivity and background to stopActivity, sending both through the
     * same queue as the public calls.
     */
    private val lifecycleListener = object : ILifecycle {
        override fun onEnterForeground() {
            QueueManager.runIncoming { abTestLogic?.startActivity() }
        }

        override fun onEnterBackground() {
            QueueManager.runIncoming { abTestLogic?.stopActivity() }
        }
    }

    /**
     * The logic is stored before the listener is registered, so lifecycle events after
     * registration find it set.
     */
    override fun initialize(abTestLogic: IAbTestLogic, lifecycleRepository: ILifecycleRepository) {
        this.abTestLogic = abTestLogic
        lifecycleRepository.addLifeCycleListener(lifecycleListener)
    }

    override fun tryStartInvolvedExperiment() {
        // The null check runs inside the queued block, so it sees the value at the time the block
        // runs.
        QueueManager.runIncoming {
            abTestLogic?.let {
                it.tryStartInvolvedExperiment()
            } ?: run {
                // The logged method name is applyConfig, as written here.
                validateInitialization("applyConfig")
            }
        }
    }

    override fun getConfig(): Map<String, Any> {
        // Not queued; returns an empty map before initialize.
        return abTestLogic?.getConfig() ?: mapOf()
    }

    override fun resetConfig() {
        QueueManager.runIncoming{
            abTestLogic?.let {
                it.resetConfig()
            } ?: run {
                validateInitialization("resetConfig")
            }
        }
    }

    override fun stopActivity() {
        QueueManager.runIncoming {
            abTestLogic?.stopActivity()
        }
    }

    override fun startActivity() {
        QueueManager.runIncoming {
            abTestLogic?.startActivity()
        }
    }

    private fun validateInitialization(methodName: String) {
        Logger.error(
            "In the $methodName method error has occurred: The SDK is not initialized yet!",
            null
        )
    }
}
