package com.eltenix.analytics.internal.lifecycle

/**
 * Hands the app's foreground and background changes to the listeners added here.
 */
internal interface ILifecycleRepository {
    fun addLifeCycleListener(listener: ILifecycle)
}
