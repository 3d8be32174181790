/*
 * Starts and stops SessionService from the given Context, but only on Android O and later. The
 * isStarted flag makes repeated start calls launch the service once until a stop succeeds.
 */
package com.eltenix.analytics.internal.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import com.eltenix.analytics.internal.lifecycle.service.SessionService
import com.eltenix.analytics.internal.logger.Logger

internal class Service(
    val context: Context
) : IService {

    /**
     * Set before the start attempt, so a start that throws still counts as started, and later
     * starts do nothing until stopSessionService runs.
     */
    private var isStarted = false

    override fun startSessionService()  {
        // The session service is only used on Android O and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        if (!isStarted) {
            isStarted = true
            try {
                context.startService(Intent(context, SessionService::class.java))
            } catch (e: IllegalStateException){
                Logger.error("Not allowed to start SessionService, app is in background")
            } catch (e: Exception) {
                Logger.error("SessionService can't be created", e)
            }
        }
    }

    override fun stopSessionService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        try {
            context.stopService(Intent(context, SessionService::class.java))
            // Cleared only after stopService returns; if it throws, the flag stays set.
            isStarted = false
            Logger.debug("Session service is removed")
        } catch (e: Exception) {
            Logger.error("SessionService can't be finished", e)
        }
    }

}
