package com.eltenix.analytics.internal.utils

/**
 * Starts and stops the session service that runs while the app is in the foreground.
 */
internal interface IService {
    fun startSessionService()
    fun stopSessionService()
}
