package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User

/**
 * Picks the user a project should run with and makes it the project's active user.
 */
internal interface ICoreHelper {
    fun defineActiveUser(): User
    fun defineDefaultUser(): User
    fun activateUser(currentUser: User, project: Project): User
}
