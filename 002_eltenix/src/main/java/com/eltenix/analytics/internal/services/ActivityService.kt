package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Keeps the session data in the active user's row: sessionId, lastForegroundTime (start of the
 * current foreground period) and lastBackgroundTime (when the app was last seen running, updated
 * by the activity timer while in the foreground). A session goes on after a return to the
 * foreground within configuration.sessionTimeout; later a new one starts.
 */
internal class ActivityService(
    private val stateManager: IStateManager,
    private val userStorage: IRepository
) : IActivityService {

    override var isActive: Boolean = false
        private set

    override val sessionId: Long?
        get() = stateManager.getActiveUser().sessionId

    override fun isValidSession(): Boolean {
        val user = stateManager.getActiveUser()
        if (user.sessionId == null) return false
        if (isActive) return true
        val lastTime = user.lastBackgroundTime ?: return false
        return System.currentTimeMillis() - lastTime < stateManager.activeProject.configuration.sessionTimeout
    }

    override fun startActivity(): Boolean {
        val isNewSession = !isValidSession()
        val user = stateManager.getActiveUser()
        val now = System.currentTimeMillis()
        if (isNewSession) {
            user.sessionId = now
            Logger.debug("New session [$now] started")
        }
        user.lastForegroundTime = now
        user.lastBackgroundTime = now
        isActive = true
        save(user)
        return isNewSession
    }

    override fun stopActivity(): Long? {
        if (!isActive) return null
        val user = stateManager.getActiveUser()
        val now = System.currentTimeMillis()
        val startTime = user.lastForegroundTime
        user.lastBackgroundTime = now
        isActive = false
        save(user)
        return startTime?.let { (now - it) / 1000 }
    }

    override fun updateLastBackgroundTime() {
        if (!isActive) return
        val user = stateManager.getActiveUser()
        user.lastBackgroundTime = System.currentTimeMillis()
        save(user)
    }

    private fun save(user: User) {
        userStorage.update(listOf(EventParam("_id", SqlValue.Long(user.idKey))), user)
    }
}
