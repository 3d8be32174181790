package com.eltenix.analytics.internal.services

/**
 * Sessions of the active user. A session id is the time (ms) the session started.
 */
internal interface IActivityService {

    /**
     * True between startActivity and stopActivity (the app is in the foreground).
     */
    val isActive: Boolean

    /**
     * The active user's current or last session id; null before the user's first session.
     */
    val sessionId: Long?

    fun isValidSession(): Boolean

    /**
     * @return true when a new session was started.
     */
    fun startActivity(): Boolean

    /**
     * @return the length in seconds of the foreground period that ends, or null when not active.
     */
    fun stopActivity(): Long?

    fun updateLastBackgroundTime()
}
