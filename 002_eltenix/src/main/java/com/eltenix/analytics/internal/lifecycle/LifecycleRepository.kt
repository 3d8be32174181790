package com.eltenix.analytics.internal.lifecycle

import android.app.Application

/**
 * Watches the application's activities through AndroidLifecycle, which registers the activity
 * callbacks, and passes each listener on to it.
 */
internal class LifecycleRepository(application: Application) : ILifecycleRepository {
    private val androidLifecycle = AndroidLifecycle(application)

    override fun addLifeCycleListener(listener: ILifecycle) {
        androidLifecycle.setLifecycleListener(listener)
    }
}
