/*
 * Runs library work on six independent background queues, each backed by its own single-thread
 * executor. Tasks sent to the same queue run one at a time in the order they were submitted, while
 * tasks on different queues may run at the same time. Callers pick a queue by calling the matching
 * run method.
 */
package com.eltenix.analytics.internal.queue

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * QueueManager holds single-thread queues for _DTDAnalytics library purposes. QueueManager manages execution of tasks block
 */
internal class QueueManager {
    companion object {
        //region - Static Constants
        private val incomingQueue: ExecutorService = Executors.newSingleThreadExecutor()
        private val networkSerialQueue: ExecutorService = Executors.newSingleThreadExecutor()
        private val configQueue: ExecutorService = Executors.newSingleThreadExecutor()
        private val networkFlashQueue: ExecutorService = Executors.newSingleThreadExecutor()
        private val antiCheatQueue: ExecutorService = Executors.newSingleThreadExecutor()
        private val remoteConfigStorageQueue: ExecutorService = Executors.newSingleThreadExecutor()
        //endregion

        //region - Static Variables
        val concurrentLock: Any = Object()
        //endregion

        //region - Statics
        fun runIncoming(block: () -> Unit) {
            // execute returns at once; if a block throws, the single-thread executor replaces its
            // worker thread and the next queued task still runs.
            incomingQueue.execute { block() }
        }

        fun runNetwork(block: () -> Unit) {
            networkSerialQueue.execute { block() }
        }

        fun runConfigQueue(block: () -> Unit) {
            configQueue.execute { block() }
        }

        fun runFlashQueue(block: () -> Unit) {
            networkFlashQueue.execute { block() }
        }

        fun runAntiCheatQueue(block: () -> Unit) {
            antiCheatQueue.execute { block() }
        }

        /**
         * Unlike the other methods, this one has no run prefix, but it submits to the remote
         * config storage queue in the same way.
         */
        fun remoteConfigStorageQueue(block: () -> Unit) {
            remoteConfigStorageQueue.execute { block() }
        }
        //endregion
    }
}
