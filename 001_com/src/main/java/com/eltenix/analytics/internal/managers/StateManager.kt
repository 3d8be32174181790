/*
 * Keeps the SDK's session state: the active project, active user, cached device identifiers and
 * version fields, all set up once in the constructor from DeviceManager and CoreManager.
 * Construction runs in a fixed order: it registers the config-update callback, activates the
 * project, migrates the exclude settings on an SDK version change, runs the data migration, loads
 * and Unity-adjusts the device identifiers, then picks the user. Later calls read this cached
 * state, or reload identifiers through initializeDeviceId and write changes back through
 * updateIdentifiersRepository. getIdentifiers hides the eltenix ids while the identifiers are
 * invalid, and getAllIdentifiers never hides them.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.backend.ExcludeEvents
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.Versions
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.helpfultools.VersionCompare
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.migrator.IMigration
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution

class StateManager(deviceManager: DeviceManager, coreManager: CoreManager, userId: String?, migration: IMigration) :
    IStateManager {
    private var deviceIdentifiers: DeviceIdentifiers
    private var sdkVersionName: String
    private var sdkVersionCode: Long
    private var appVersion: String
    private var activeUser: User
    private var activeProject: Project

    var deviceManager: DeviceManager
    var coreManager: CoreManager

    init {
        this.deviceManager = deviceManager
        this.coreManager = coreManager

        sdkVersionName = deviceManager.appVersion.sdkVersionName
        sdkVersionCode = deviceManager.appVersion.sdkVersionCode
        appVersion = deviceManager.appVersion.appVersion

        // Ids pushed with an SDK config update go through updateDeviceIdentifiers, which
        // overwrites the three eltenix ids in the cached deviceIdentifiers and persists them under
        // the active project.
        this.coreManager.setOnSdkConfigUpdate { eltenixId, crossPlatformEltenixId, eltenixIdTimestamp ->
            updateDeviceIdentifiers(eltenixId, crossPlatformEltenixId, eltenixIdTimestamp)
        }

        activeProject = this.coreManager.createOrActivateProject()
        
        // A non-null pair means the SDK version changed, and migrateExclude compares its first
        // element against 2.4.0.
        val version = deviceManager.checkSdkVersionChanges()
        if (version != null) {
            Logger.debug("SDK version updated")
            migrateExclude(activeProject, version)
        }

        // The data migration runs after the exclude migration and before device identifiers are
        // loaded for the project.
        migration.migrateData(activeProject)

        deviceIdentifiers = deviceManager.initializeDeviceId(activeProject)

        // The Unity check may return replacement identifiers, and its device id is the one used
        // for the Unity user id check and for choosing the user.
        deviceIdentifiers = deviceManager.checkUnityCustomUUID(deviceIdentifiers)
        this.coreManager.checkUnityUserId(deviceIdentifiers.deviceIdentifier, activeProject)

        val deviceId = deviceIdentifiers.deviceIdentifier

        // An empty userId activates the project's default user for this device, a non-empty one
        // activates that user with flag false, and null activates a user keyed by the device id
        // with flag true.
        activeUser = when {
            userId == "" -> this.coreManager.createOrActivateDefaultUser(deviceId, activeProject)
            userId != null -> this.coreManager.createOrActivateUser(userId, activeProject, false)
            else -> this.coreManager.createOrActivateUser(deviceId, activeProject, true)
        }
    }

    // Before 2.4.0 the exclude version is reset so the exclude list is requested again
    private fun migrateExclude(project: Project, version: Pair<String, String>) {
        val exclude = project.configuration.exclude
        // For example, "2.3.1" compares as -1, so the exclude list gets a null version but keeps
        // all and excludeEvents. "2.4.0" does not compare as -1, so the list is left unchanged. A
        // null exclude becomes an ExcludeEvents of three nulls.
        if (VersionCompare.compare(version.first,"2.4.0") == -1) {
            project.configuration.exclude = ExcludeEvents(
                null,
                exclude?.all,
                exclude?.excludeEvents
            )
        }
    }

    override fun getActiveProject(): Project {
        return activeProject
    }

    override fun getActiveUser(): User {
        return activeUser
    }

    /**
     * A user counts as inactive when it belongs to the active project, as filtered by getAllUsers,
     * and its idKey differs from the active user's.
     */
    override fun getInactiveUser(): List<User> {
        return getAllUsers().filter {
            it.idKey != activeUser.idKey && it.projectId == activeProject.idKey
        }
    }

    override fun getActiveDeviceIdentifiers(): DeviceIdentifiers {
        // Each call reloads the identifiers from DeviceManager and replaces the cached copy, so
        // later getIdentifiers calls see the stored values.
        deviceIdentifiers = deviceManager.initializeDeviceId(activeProject)
        return deviceIdentifiers
    }

    override fun getAllUsers(): List<User> {
        return coreManager
            .getAllUsers()
            .filter {
                it.projectId == activeProject.idKey
            }
    }

    /**
     * An empty string selects the default user for the cached device id, with no reload. Any other
     * value activates that user with flag false.
     */
    override fun activateUser(userId: String) {
        activeUser = when {
            userId == "" -> {
                val deviceId = deviceIdentifiers.deviceIdentifier
                coreManager.createOrActivateDefaultUser(deviceId, activeProject)
            }
            else -> coreManager.createOrActivateUser(userId, activeProject, false)
        }
    }

    /**
     * The cached user and the eltenix ids change only when the replaced user is the active one.
     * The ids are then cleared to null and persisted.
     */
    override fun replaceUserId(user: User, userId: String) {
        val activatedUser = coreManager.replaceUserId(user, userId)
        if(activatedUser.idKey == getActiveUser().idKey) {
            activeUser = activatedUser
            updateDeviceIdentifiers(null, null, null)
        }
    }

    override fun getIdentifiers(user: User): Identifiers {
        // When identifiers are invalid, the three eltenix ids are sent as null. getAllIdentifiers
        // returns them unmasked.
        val isValid = deviceIdentifiers.isValid

        // With isValid false, the device and user ids are still filled in, while eltenixId,
        // crossPlatformEltenixId and eltenixIdTimestamp are null.
        return Identifiers(
            deviceId = deviceIdentifiers.deviceIdentifier,
            previousDeviceId = deviceIdentifiers.previousDeviceIdentifier,
            userId = user.userId,
            previousUserId = user.previousUserId,
            eltenixId = if (isValid) deviceIdentifiers.eltenixId else null,
            crossPlatformEltenixId = if (isValid) deviceIdentifiers.crossPlatformEltenixId else null,
            eltenixIdTimestamp = if (isValid) deviceIdentifiers.eltenixIdTimestamp else null,
            isValid = isValid
        )
    }

    override fun getAllIdentifiers(user: User): Identifiers {
        return Identifiers(
            deviceId = deviceIdentifiers.deviceIdentifier,
            previousDeviceId = deviceIdentifiers.previousDeviceIdentifier,
            userId = user.userId,
            previousUserId = user.previousUserId,
            eltenixId = deviceIdentifiers.eltenixId,
            crossPlatformEltenixId = deviceIdentifiers.crossPlatformEltenixId,
            eltenixIdTimestamp = deviceIdentifiers.eltenixIdTimestamp,
            isValid = deviceIdentifiers.isValid
        )
    }

    /**
     * The app build version and exclude version are set only when the project has them, so
     * otherwise Versions keeps its own defaults.
     */
    override fun getVersion(): Versions {
        val project = getActiveProject()

        val versions = Versions(
            sdkVersionName,
            sdkVersionCode,
            appVersion,
            sbsConfigVersion = project.configuration.sbsConfigVersion
        )

        val exclude = project.configuration.exclude?.version
        val build = project.applicationBuildVersion

        build?.let { versions.appBuildVersion = it }
        exclude?.let { versions.excludeVersion = it }

        return versions
    }

    override fun getApplicationData(): ApplicationData {
        return deviceManager.appVersion
    }

    override fun getDeviceConstants(): DeviceConstants {
        return deviceManager.deviceConstants
    }

    override fun getDeviceResolution(): DeviceResolution {
        return deviceManager.deviceResolution
    }

    override fun getAdvertisingId(): AdvertisingIdResult {
        return deviceManager.advertisingId
    }

    /**
     * The caller's callback is wrapped and passed to DeviceManager, which decides when, and
     * whether, it is invoked.
     */
    override fun getReferrerData(installReferrer: (String) -> Unit) {
        return deviceManager.getReferrer { referrer -> installReferrer.invoke(referrer) }
    }

    /**
     * Null arguments are stored as given, so passing three nulls clears the ids on the cached
     * record before it is persisted.
     */
    override fun updateDeviceIdentifiers(eltenixId: Long?, crossPlatformEltenixId: Long?, eltenixIdTimestamp: Long?){
        deviceIdentifiers.eltenixId = eltenixId
        deviceIdentifiers.crossPlatformEltenixId = crossPlatformEltenixId
        deviceIdentifiers.eltenixIdTimestamp = eltenixIdTimestamp
        deviceManager.updateIdentifiersRepository(deviceIdentifiers, getActiveProject())
    }

    override fun changeValidStateOfDeviceIdentifiers(state: Boolean) {
        // Reloads the cached deviceIdentifiers first, so getIdentifiers and updateDeviceIdentifiers
        // see the new isValid.
        deviceIdentifiers = deviceManager.initializeDeviceId(activeProject)
        deviceIdentifiers.isValid = state
        // The whole reloaded record, including its current eltenix ids, is written back together
        // with the new validity flag.
        deviceManager.updateIdentifiersRepository(deviceIdentifiers, activeProject)
    }

    override fun getDeviceOwner(): DTDPlatformOwner {
        return deviceManager.getDeviceOwner()
    }
}
