/*
 * Contract for user state: it activates or renames users, tracks level, location and tutorial
 * steps, and handles balance-sent marks and the deletion of inactive users. Changes reach
 * listeners through three nullable callbacks that the caller assigns.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.progressionEvent.Location

internal interface IUserService {

    /**
     * Each callback is nullable, so an implementation can only notify a listener after one has
     * been assigned.
     */
    var userIsChanged: ((User) -> Unit)?

    var usersIdsForDelete: ((List<Long>) -> Unit)?

    var levelIsChanged: (() -> Unit)?

    fun activateUser(userId: String)

    fun replaceUserId(user: User, userId: String)

    var userLevel: Int

    /**
     * The result may be null, which is a different case from an empty list, and callers must
     * handle both.
     */
    fun getInProgressData(): List<String>?

    fun activateLocation(location: Location)

    fun getLocation(): Location?

    fun clearLocation(writeLog: Boolean)

    fun isTutorialStepMarked(step: Int): Boolean

    fun markTutorialStep(step: Int)

    val isDefaultUser: Boolean

    fun alwaysNeedRequest(): Boolean

    fun removeInactiveUsersData(users: List<User>)

    fun hasElteNixIds(): Boolean

    fun needResetElteNixIds(): Boolean

    val activeUserId: String?

    fun getInactiveUsers(): List<User>

    fun getAllUsers(): List<User>

    fun turnOnIdsRequest()

    fun resourceAggregation(isActive: Boolean)

    fun changeCurBalanceSentMark(flag: Boolean)

    fun isBalanceSentForActiveUser(): Boolean
}
