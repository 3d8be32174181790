package com.eltenix.analytics.internal.lifecycle

/**
 * Told when the app comes to the foreground and when its last activity leaves it.
 */
internal interface ILifecycle {
    fun onEnterForeground()
    fun onEnterBackground()
}
