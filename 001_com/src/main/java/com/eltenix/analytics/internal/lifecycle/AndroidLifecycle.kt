/*
 * Turns Android activity callbacks into app-wide foreground and background events for the
 * registered ILifecycle listeners. The constructor registers the instance on the Application, so
 * it must be created before the activities it should observe start. Each tracked activity has an
 * entry keyed by its hashCode: true after create or start, false after stop, and removed on
 * destroy. Each resume sends onEnterForeground, while a stop sends onEnterBackground only when no
 * entry is still true. Activities whose theme is INVALID_THEME are skipped.
 */
package com.eltenix.analytics.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Bundle
import com.eltenix.analytics.internal.services.abtests.add

internal class AndroidLifecycle(
    context: Context
) : Application.ActivityLifecycleCallbacks {
    private var lifecycleList = listOf<ILifecycle>()
    private val activityStates = hashMapOf<Int, Boolean>()

    private val packageManager = context.packageManager
    private val resources: Resources = context.resources

    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    /**
     * Reads the theme from the activity's manifest entry; a theme id of 0 means none is set, and
     * any lookup failure also gives null, so such activities are still tracked.
     */
    private fun getThemeName(activity: Activity): String? {
        try {
            val info = packageManager.getActivityInfo(
                activity.componentName,
                PackageManager.GET_META_DATA
            )
            return if (info.theme != 0) resources.getResourceEntryName(info.theme)
            else null
        } catch (_: Throwable) {
            return null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (getThemeName(activity) == INVALID_THEME) return
        activityStates[activity.hashCode()] = true
    }

    override fun onActivityStarted(activity: Activity) {
        if (getThemeName(activity) == INVALID_THEME) return
        activityStates[activity.hashCode()] = true
    }

    override fun onActivityResumed(activity: Activity) {
        if (getThemeName(activity) == INVALID_THEME) return
        // Fires on every resume, including moves between activities, so listeners can receive
        // repeated foreground calls.
        for (lifecycle in lifecycleList) {
            lifecycle.onEnterForeground()
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        if (getThemeName(activity) == INVALID_THEME) return
        activityStates[activity.hashCode()] = false
        if (activityStates.isNotEmpty()) {
            // Example: if A stops while B is started, B's entry stays true, so no background event
            // is sent.
            for ((_, value) in activityStates) {
                if (value) return
            }
        }

        for (lifecycle in lifecycleList) {
            lifecycle.onEnterBackground()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (getThemeName(activity) == INVALID_THEME) return
        activityStates.remove(activity.hashCode())
    }

    fun setLifecycleListener(lifecycle: ILifecycle) {
        lifecycleList = lifecycleList.add(lifecycle)
    }

    companion object {
        // Activities using this theme are ignored by the lifecycle tracking
        const val INVALID_THEME = "Theme.Translucent.NoTitleBar"
    }
}
