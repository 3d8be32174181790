/*
 * Keeps project and user records in two repositories. It finds or creates the project for the app
 * key, then picks, renames or creates the user for an id and makes that user the project's active
 * user. Each user call builds a new CoreHelper, which loads the project's users once when it is
 * built. Renaming a user through the helper, or switching the active user, invokes
 * onSdkConfigUpdate with three nulls.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.utils.isInvalidAdvertisingId

internal class CoreManager(private val validAppKey: String,
                           private val platformKey : String?,
                           private val projectRepository: IRepository,
                           private val userRepository: IRepository) : ICoreService {

    override fun getAllProjects(): List<Project> {
        return projectRepository.getAll(Project.columnsTypes) as List<Project>
    }

    override fun getPlatformKey(): String? = platformKey

    override var onSdkConfigUpdate: ((Long?, Long?, Long?) -> Unit)? = null

    override fun createOrActivateProject(): Project {
        // Loads every project and matches on the application key; with no match, a new Project for
        // the key is inserted and returned, so the first call creates the row.
        return (projectRepository.getAll(Project.columnsTypes) as List<Project>).find { it.applicationKey == this.validAppKey }
            ?: Project(applicationKey = this.validAppKey).also { projectRepository.insert(it) }
    }

    override fun createOrActivateUser(userId: String, project: Project, setByDefault: Boolean): User {
        val coreHelper: ICoreHelper = CoreHelper(userId, project, setByDefault)
        return coreHelper.activateUser(coreHelper.defineActiveUser(), project)
    }

    override fun createOrActivateDefaultUser(userId: String, project: Project): User {
        val coreHelper: ICoreHelper = CoreHelper(userId, project, true)
        return coreHelper.activateUser(coreHelper.defineDefaultUser(), project)
    }

    /**
     * Moves the current id into previousUserId, clears the default flag and writes the row matched
     * by _id. Unlike the helper's rename, it neither resets backend identifiers nor changes the
     * project's active user.
     */
    override fun replaceUserId(user: User, userId: String): User {
        user.previousUserId = user.userId
        user.userId = userId
        user.isDefaultUser = false
        userRepository
            .update(listOf(EventParam(name = "_id", value = SqlValue.Long(user.idKey))), user)
        return user
    }

    override fun checkUnityUserId(userId: String, project: Project) {
        var updateUser = false
        val allUsers = (userRepository.getAll(User.columnsTypes) as List<User>).filter { it.projectId == project.idKey }
        allUsers.find { it.idKey == project.activeUserId }?.let {

            if (it.userId?.isInvalidAdvertisingId() == true) {
                it.userId = userId
                updateUser = true
            }

            // The list includes this user, so a size of 1 means no other project user shares its
            // userId. If another user does, nothing is saved, even when the id was replaced just
            // above, and previousUserId keeps its value.
            if (allUsers.filter { user -> it.userId == user.userId }.size <= 1) {
                if (it.previousUserId?.isInvalidAdvertisingId() == true) {
                    it.previousUserId = null
                    updateUser = true
                }

                if (updateUser) {
                    userRepository.update(listOf(EventParam(name = "_id", value =  SqlValue.Long(it.idKey))), it)
                }
            }
        }
    }

    override fun resetBackendIdentifiers() {
        // Invokes the callback with three nulls; nothing happens when no callback is set.
        onSdkConfigUpdate?.invoke(null, null, null)
    }

    fun getAllUsers(): List<User> {
        return userRepository.getAll(User.columnsTypes) as List<User>
    }

    inner class CoreHelper(private val userId: String, private val project: Project, private val setByDefault: Boolean) : ICoreHelper {

        private val projectUsers: List<User> = (userRepository.getAll(User.columnsTypes) as List<User>).filter { it.projectId == project.idKey }
        /**
         * Evaluated at construction: with no matching active user, a new record is inserted right
         * away, before any define call, and it becomes the fallback for later steps.
         */
        private val activeUser: User = projectUsers.find { it.idKey == project.activeUserId } ?: createNewUser()

        // Picks an existing user with this id, otherwise reuses or creates one depending on the project's user counting mode
        private fun getByAccountingType(): User {
            return projectUsers.find { it.userId == userId }
                ?: if (project.configuration.userCounting) {
                    if (activeUser.isDefaultUser) {
                        changeUserState()
                    } else if (activeUser.userId != userId) {
                        return createNewUser()
                    }
                    activeUser
                } else {
                    if (activeUser.userId != userId) {
                        changeUserState()
                    }
                    activeUser
                }
        }

        private fun createNewUser(): User {
            val user = User(projectId = project.idKey, userId = userId, isDefaultUser = setByDefault)
            userRepository.insert(user)
            return user
        }

        private fun changeUserState(): User {
            // Renames the active record in place, keeping the old id, then saves it by _id and
            // resets backend identifiers.
            activeUser.previousUserId = activeUser.userId
            activeUser.userId = userId
            activeUser.isDefaultUser = setByDefault
            userRepository
                .update(listOf(EventParam(name = "_id", value = SqlValue.Long(activeUser.idKey))), activeUser)
            resetBackendIdentifiers()
            return activeUser
        }

        override fun defineActiveUser(): User {
            return if (setByDefault) {
                // For a default id, only a default active user with a different id is renamed; a
                // named active user is returned unchanged, so a default id never overwrites it.
                if (activeUser.isDefaultUser && activeUser.userId != userId) {
                    changeUserState()
                }
                activeUser
            } else {
                getByAccountingType()
            }
        }

        override fun defineDefaultUser(): User {
            // A default active user is kept as is, even when its id differs from userId.
            return if (activeUser.isDefaultUser) {
                activeUser
            } else {
                getByAccountingType()
            }
        }

        override fun activateUser(currentUser: User, project: Project): User {
            val projectActiveUserId = project.activeUserId
            // Resets backend identifiers and saves the project, matched by applicationKey, only
            // when the active user actually changes; the same user is returned without any write.
            return if (projectActiveUserId == null || projectActiveUserId != currentUser.idKey) {
                resetBackendIdentifiers()
                project.activeUserId = currentUser.idKey
                projectRepository.update(listOf(EventParam(name = "applicationKey", value = SqlValue.String(project.applicationKey))), project)
                currentUser
            } else {
                currentUser
            }
        }
    }
}
