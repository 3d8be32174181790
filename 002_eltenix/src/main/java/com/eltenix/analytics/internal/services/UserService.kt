/*
 * UserService keeps the state of the active user, which it reads from stateManager, and handles
 * user activation, level, resource aggregation, the balance-sent flag, tutorial marks and the
 * current progression location. When it changes the level or the aggregation flag, it writes the
 * user back through userRepository, matching the "_id" column to the user's idKey. Tutorial marks
 * live in tutorialRepository, while the location is held only in memory. Listeners learn of
 * changes through the levelIsChanged, userIsChanged and usersIdsForDelete callbacks.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.progressionEvent.Location
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.RemoverPattern
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import kotlin.math.abs

internal class UserService(
    private val stateManager: IStateManager,
    private val userRepository: IRepository,
    private val tutorialRepository: IRepository
) : IUserService {

    override var levelIsChanged: (() -> Unit)? = null

    override var userIsChanged: ((User) -> Unit)? = null

    override var usersIdsForDelete: ((ids: List<Long>) -> Unit)? = null

    /**
     * Once turnOnIdsRequest sets this flag, nothing in this class resets it.
     */
    private var alwaysNeedRequestFlag = false

    private var location: Location? = null

    /**
     * The previous user is captured before activation, so userIsChanged receives the user that was
     * replaced, and only when the idKey actually changed.
     */
    override fun activateUser(userId: String) {
        val activeUser = stateManager.getActiveUser()
        stateManager.activateUser(userId)
        // Activation has already happened, so a missing callback only skips the notification.
        val userIsChanged = userIsChanged ?: return
        if (activeUser.idKey != stateManager.getActiveUser().idKey) {
            userIsChanged(activeUser)
        }
    }

    override fun replaceUserId(user: User, userId: String) {
        stateManager.replaceUserId(user, userId)
    }

    override val activeUserId: String?
        get() = stateManager.getActiveUser().userId

    override val isDefaultUser: Boolean
        get() = stateManager.getActiveUser().isDefaultUser

    override fun alwaysNeedRequest(): Boolean {
        return alwaysNeedRequestFlag
    }

    override fun turnOnIdsRequest() {
        alwaysNeedRequestFlag = true
    }

    /**
     * All three checks must pass: an id, its timestamp and the validity flag.
     */
    override fun hasElteNixIds(): Boolean {
        val ids = stateManager.activeDeviceIdentifiers
        return ids.eltenixId != null && ids.eltenixIdTimestamp != null && ids.isValid
    }

    /**
     * Given users with idKey 3 and 7, the delete gets the params _id=3 and _id=7, and the callback
     * gets [3, 7].
     */
    override fun removeInactiveUsersData(users: List<User>) {
        val ids = ArrayList<Long>()
        val whereParams = users
            .also {
                it.forEach { user ->
                    ids.add(user.idKey)
                }
            }
            .map {
                EventParam("_id", SqlValue.Long(it.idKey))
            }

        if (whereParams.isNotEmpty()) {
            userRepository.delete(users, whereParams, RemoverPattern.JEST_ONE)
        }
        // This runs even for an empty list, unlike the delete above.
        usersIdsForDelete?.invoke(ids)
    }

    override fun resourceAggregation(isActive: Boolean) {
        val user = stateManager.getActiveUser()
        user.resourceAggregationEnable = isActive
        // The flag is set on the active user object first, so the update writes the new value.
        userRepository.update(listOf(EventParam("_id", SqlValue.Long(user.idKey))), user)
        Logger.debug("Resource aggregation is ${if (isActive) "Enable" else "Disable"}")
    }

    override var userLevel: Int
        get() {
            return stateManager.getActiveUser().level
        }
        set(currentLevel) {
            val user = stateManager.getActiveUser()
            user.level = currentLevel
            userRepository.update(listOf(EventParam("_id", SqlValue.Long(user.idKey))), user)
            levelIsChanged?.invoke()
        }

    override fun activateLocation(location: Location) {
        Logger.info("Activated ProgressionEvent: [" + location.name + "]")
        this.location = location
    }

    /**
     * Returns null when no location is active, otherwise a list holding one element, the
     * location's name.
     */
    override fun getInProgressData(): List<String>? {
        val location = getLocation() ?: return null
        return listOf(location.name)
    }

    override fun getLocation(): Location? {
        return location
    }

    override fun clearLocation(writeLog: Boolean) {
        val location = getLocation()
        // A warning is logged only if a location was active and writeLog is true, but the location
        // is cleared in every case.
        if (location != null && writeLog) {
            Logger.warning("The location: ${location.name} has been canceled")
        }
        this.location = null
    }

    override fun isTutorialStepMarked(step: Int): Boolean {

        val mark = createMark(step)

        // Every stored mark is loaded and scanned, so the cost grows with the number of marks, for
        // all users.
        val allTutorialMarks = tutorialRepository.getAll(TutorialMark.getColumnsTypes()) as List<TutorialMark>
        var result = false

        if (allTutorialMarks.isNotEmpty()) {
            allTutorialMarks.forEach { tutorial ->
                if (tutorial.userId == mark.userId && tutorial.step == mark.step) {
                    result = true
                }
            }
        }

        return result
    }

    override fun markTutorialStep(step: Int) {
        // This check stops the same user and step from being inserted a second time through this
        // method.
        if (isTutorialStepMarked(step)) return
        val mark = createMark(step)
        tutorialRepository.insert(mark)

        Logger.info("The tutorial step [$step] is saved")
    }

    private fun createMark(step: Int): TutorialMark {
        val user = stateManager.getActiveUser()
        return TutorialMark(userId = user.idKey, step = step)
    }

    override fun getInactiveUsers(): List<User> {
        return stateManager.inactiveProjectUsers
    }

    override fun getAllUsers(): List<User> {
        return stateManager.allUsers
    }

    /**
     * Unlike the level, this flag changes only the in-memory user and is not written to
     * userRepository.
     */
    override fun changeCurBalanceSentMark(flag: Boolean) {
        stateManager.getActiveUser().balanceIsSent = flag
    }

    override fun isBalanceSentForActiveUser(): Boolean {
        return stateManager.getActiveUser().balanceIsSent
    }

    override fun needResetElteNixIds(): Boolean {
        val time: Long = stateManager.activeDeviceIdentifiers.eltenixIdTimestamp
            ?: return true
        // With a timestamp of 1000, a current time of 5000 and a timeout of 3000, the difference
        // of 4000 is at least the timeout, so the result is true. Because of abs, a clock that
        // moved backwards by that much also triggers a reset.
        return abs(System.currentTimeMillis() - time) >= stateManager.activeProject.configuration.eltenixIdTimeout
    }
}
