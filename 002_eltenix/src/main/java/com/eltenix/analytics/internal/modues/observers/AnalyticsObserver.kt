/*
 * Relays events from a logic broadcaster to the SDK-facing listeners and signals when
 * initialization has finished. addLogicReceiver installs lambdas on the broadcaster that forward
 * backend ids to the identifiers listener, and counting flags as 1 or 0 to the user counting
 * listener. Both lambdas read the listener fields when an event fires, so listeners registered
 * later still receive events. The completion callback is posted to the main thread whether
 * finishInitialization or setInitializationCallBack is called first.
 */
package com.eltenix.analytics.internal.modues.observers

import android.os.Handler
import android.os.Looper
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import com.eltenix.analytics.internal.queue.QueueManager

internal class AnalyticsObserver : IAnalyticsObserver {

    private var identifiersListener: DTDIdentifiersListener? = null
    private var logicBroadcaster: ILogicBroadcaster? = null
    private var isInitializationFinished = false
    private var initializationCompleteCallback: (() -> Unit)? = null
    private var userCountingListener: IUserCountingListener? = null

    private fun prepareCallback() {
        logicBroadcaster?.let {
            it.onBackendIdentifiersUpdate = { eltenixId ->
                val listener = identifiersListener
                if (eltenixId != null && eltenixId != 0L && listener != null) {
                    listener.didReceiveEltenixId(eltenixId)
                }
            }
        }
    }

    private fun prepareUserCountingCallback() {
        logicBroadcaster?.let {
            it.userCounting = {
                userCountingListener?.onChanged(if (it) 1 else 0)
            }
        }
    }

    private fun notifyFinishInitialization() {
        Handler(Looper.getMainLooper()).apply {
            post {
                initializationCompleteCallback?.invoke()
            }
        }
    }

    override fun addIdentifiersListener(identifiersListener: DTDIdentifiersListener?) {
        this.identifiersListener = identifiersListener
        // forceUpdate runs on the incoming queue after the listener is stored; before
        // addLogicReceiver there is no broadcaster, so nothing runs.
        QueueManager.runIncoming {
            logicBroadcaster?.forceUpdate()
        }
    }

    override fun addLogicReceiver(logicBroadcaster: ILogicBroadcaster) {
        this.logicBroadcaster = logicBroadcaster
        prepareCallback()
        prepareUserCountingCallback()
    }

    override fun addUserCountingListener(userCountingListener: IUserCountingListener) {
        this.userCountingListener = userCountingListener
    }

    override fun setInitializationCallBack(callback: (() -> Unit)?) {
        initializationCompleteCallback = callback
        // Covers a callback set after finishInitialization, which would otherwise never fire.
        if (isInitializationFinished) {
            notifyFinishInitialization()
        }
    }

    override fun finishInitialization() {
        isInitializationFinished = true
        notifyFinishInitialization()
    }
}
