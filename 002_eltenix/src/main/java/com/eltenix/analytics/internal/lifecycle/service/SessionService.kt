package com.eltenix.analytics.internal.lifecycle.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Started while the app has a session and stopped when it goes to the background (see
 * utils/Service). It does no work of its own; a running service keeps the process ranked as in
 * use while the session is open. Nothing binds to it.
 */
internal class SessionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY
}
