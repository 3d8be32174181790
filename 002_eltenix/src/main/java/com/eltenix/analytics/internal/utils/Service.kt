/*
 * Starts and stops SessionService only on Android 8.0 (API 26) and later, and does nothing on
 * older versions. A flag stops repeated start calls from sending another intent until a stop call
 * clears it. Failures in either direction are logged, not thrown.
 */
package com.eltenix.analytics.internal.utils

import android.content.Context
import android.content.Intent
import android.os.Build

import com.eltenix.analytics.internal.lifecycle.service.SessionService
import com.eltenix.analytics.internal.logger.Logger

internal class Service(val context: Context): IService {
    private var isStarted = false

    override fun startSessionService() {
        // Platform check: this build is the Native one
        if (BuildConfigData.Native == BuildConfigData.Native) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Returning before the flag is set means a second call while running sends no new
                // intent.
                if (isStarted) return
                isStarted = true
                try {
                    context.startService(Intent(context, SessionService::class.java))
                } catch (e: IllegalStateException) {
                    // startService throws IllegalStateException when the app may not start a
                    // service from the background, and this is logged rather than rethrown.
                    Logger.error("Not allowed to start SessionService, app is in background")
                } catch (e: Exception) {
                    Logger.error("SessionService can't be created", e)
                }
            }
        }
    }

    override fun stopSessionService() {
        if (BuildConfigData.Native == BuildConfigData.Native) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    context.stopService(Intent(context, SessionService::class.java))
                    // The flag is cleared only after stopService returns, so the next start call
                    // goes through.
                    isStarted = false
                    Logger.debug("Session service is removed")
                } catch (e: Exception) {
                    Logger.error("SessionService can't be finished", e)
                }
            }
        }
    }
}
