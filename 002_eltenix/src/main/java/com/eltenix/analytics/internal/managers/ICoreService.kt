package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User

internal interface ICoreService {
    fun createOrActivateProject(): Project
    fun createOrActivateUser(userId: String, project: Project, setByDefault: Boolean): User
    fun createOrActivateDefaultUser(userId: String, project: Project): User
    fun resetBackendIdentifiers()
    fun replaceUserId(user: User, userId: String): User
    fun checkUnityUserId(userId: String, project: Project)
    /**
     * Nullable callback, so callers must handle null before invoking it; it receives three Long
     * values, all null when the ids are cleared.
     */
    var onSdkConfigUpdate: ((Long?, Long?, Long?) -> Unit)?
    fun getAllProjects(): List<Project>
    fun getPlatformKey(): String?
}
