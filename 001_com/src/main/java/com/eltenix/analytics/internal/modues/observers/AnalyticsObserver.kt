/*
 * Passes backend identifier updates from an ILogicBroadcaster to a DTDIdentifiersListener, and
 * reports the end of initialization on the main thread. addLogicReceiver must run first, because
 * it registers the update callback. The initialization callback fires after finishInitialization,
 * whether it is set before or after that call.
 */
package com.eltenix.analytics.internal.modues.observers

import android.os.Handler
import android.os.Looper
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import com.eltenix.analytics.internal.queue.QueueManager

class AnalyticsObserver : IAnalyticsObserver {
    private var logicBroadcaster: ILogicBroadcaster? = null
    private var identifiersListener: DTDIdentifiersListener? = null
    private var isInitializationFinished = false
    private var initializationCompleteCallback: (() -> Unit)? = null

    private fun prepareCallback() {
        logicBroadcaster?.setOnBackendIdentifiersUpdate { eltenixId ->
            if (eltenixId != null && eltenixId != 0L) {
                identifiersListener?.didReceiveEltenixId(eltenixId)
            }
        }
    }

    private fun notifyFinishInitialization() {
        // The post runs on the main thread and reads the callback field at that time, so a null
        // callback does nothing.
        Handler(Looper.getMainLooper()).post {
            initializationCompleteCallback?.invoke()
        }
    }

    override fun addIdentifiersListener(identifiersListener: DTDIdentifiersListener?) {
        QueueManager.runIncoming {
            this.identifiersListener = identifiersListener
            // If addLogicReceiver has not run yet, this does nothing and only the listener is
            // stored.
            logicBroadcaster?.forceUpdate()
        }
    }

    override fun addLogicReceiver(logicBroadcaster: ILogicBroadcaster) {
        this.logicBroadcaster = logicBroadcaster
        prepareCallback()
    }

    override fun setInitializationCallBack(callback: (() -> Unit)?) {
        initializationCompleteCallback = callback

        // A callback set after finishInitialization is still invoked, because it is posted at
        // once.
        if (isInitializationFinished) {
            notifyFinishInitialization()
        }
    }

    override fun finishInitialization() {
        isInitializationFinished = true
        notifyFinishInitialization()
    }
}
