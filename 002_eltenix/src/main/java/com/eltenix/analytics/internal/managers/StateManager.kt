/*
 * Holds the active project, the active user and a cached set of device identifiers, and builds the
 * identifier and version records sent with reports. The constructor sets these up in a fixed
 * order: it hooks config updates, creates or activates the project, runs version-based migrations
 * only when the SDK version has changed, runs the data migration, loads and checks the device
 * identifiers, and then picks the user. After that, changes go through deviceManager and
 * coreManager. Each identifier change updates the cached object and writes it to the repository
 * for the active project.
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

internal class StateManager(
    private val deviceManager: DeviceManager,
    private val coreManager: CoreManager,
    userId: String?,
    migration: IMigration
) : IStateManager {

    /**
     * These are read once at construction from deviceManager.appVersion, so version reports these
     * values rather than a fresh read.
     */
    private var sdkVersionName: String
    private var sdkVersionCode: Long
    private var appVersion: String

    /**
     * The cache is set in init before any member reads it. activeDeviceIdentifiers and
     * changeValidStateOfDeviceIdentifiers replace it with a reload, while updateDeviceIdentifiers
     * changes it in place.
     */
    private lateinit var deviceIdentifiers: DeviceIdentifiers
    override lateinit var activeProject: Project
        private set
    private lateinit var activeUser: User
        private set

    init {
        sdkVersionName = deviceManager.appVersion.sdkVersionName
        sdkVersionCode = deviceManager.appVersion.sdkVersionCode
        appVersion = deviceManager.appVersion.appVersion

        // Config updates go into updateDeviceIdentifiers, so ids from a config update reach the
        // cache and the repository the same way local changes do.
        coreManager.onSdkConfigUpdate = { eltenixId, crossPlatformEltenixId, eltenixIdTimestamp ->
            updateDeviceIdentifiers(eltenixId, crossPlatformEltenixId, eltenixIdTimestamp)
        }

        activeProject = coreManager.createOrActivateProject()

        // A non-null pair means the SDK version changed. Both migrations compare only its first
        // element against their threshold.
        deviceManager.checkSdkVersionChanges()?.let {
            Logger.debug("SDK version updated")
            migrateExclude(activeProject, it)
            migrateAbTests(it)
        }

        // The data migration runs on the active project before the device identifiers are loaded
        // for it.
        migration.migrateData(activeProject)
        deviceIdentifiers = deviceManager.initializeDeviceId(activeProject)
        deviceIdentifiers = deviceManager.checkUnityCustomUUID(deviceIdentifiers)
        coreManager.checkUnityUserId(deviceIdentifiers.deviceIdentifier, activeProject)
        val deviceId = deviceIdentifiers.deviceIdentifier
        // Three cases pick the user. An empty id selects the default user for the device id. A
        // null id uses the device id as the user id with the flag set to true. Any other id is
        // used as given with the flag set to false.
        activeUser = when (userId) {
            "" -> coreManager.createOrActivateDefaultUser(deviceId, activeProject)
            null -> coreManager.createOrActivateUser(deviceId, activeProject, true)
            else -> coreManager.createOrActivateUser(userId, activeProject, false)
        }
    }

    private fun migrateExclude(project: Project, sdkVersions: Pair<String, String>?) {
        sdkVersions?.let { sv ->
            val result = VersionCompare.compare(sv.first, "2.4.0")
            result?.let {
                // Only a result of -1 rebuilds exclude; a null result from compare leaves it
                // untouched. The rebuild keeps all and excludeEvents and passes null as the first
                // argument.
                if (it == -1) {
                    val exc = project.configuration.exclude
                    project.configuration.exclude = ExcludeEvents(null, exc?.all, exc?.excludeEvents)
                }
            }
        }
    }

    private fun migrateAbTests(sdkVersions: Pair<String, String>?) {
        sdkVersions?.let { sv ->
            val result = VersionCompare.compare(sv.first, "2.6.0")
            result?.let { r ->
                if (r == -1) {
                    // This maps each project idKey to its users' idKeys joined by commas. For
                    // example, project 1 with users 3 and 5 gives "1" -> "3,5", and a project with
                    // no users gives "". LinkedHashMap keeps the order returned by getAllProjects.
                    val usersByProject = LinkedHashMap<String, String>()
                    val projects = coreManager.getAllProjects()
                    val users = coreManager.getAllUsers()
                    projects.forEach { p ->
                        val pusers = users.filter { it.projectId == p.idKey }
                        val ids = pusers.map { it.idKey.toString() }
                        val data = ids.joinToString(",")
                        usersByProject[p.idKey.toString()] = data
                    }
                    deviceManager.updateUsersForABTestMigration(usersByProject)
                }
            }
        }
    }

    /**
     * Each read reloads through initializeDeviceId and replaces the cache, so callers get what
     * deviceManager returns now.
     */
    override val activeDeviceIdentifiers: DeviceIdentifiers
        get() {
            deviceIdentifiers = deviceManager.initializeDeviceId(activeProject)
            return deviceIdentifiers
        }

    override fun getActiveUser(): User = activeUser

    override val allUsers: List<User>
        get() = coreManager.getAllUsers().filter { it.projectId == activeProject.idKey }

    /**
     * allUsers is already limited to the active project, so this list is those users minus the one
     * whose idKey matches the active user.
     */
    override val inactiveProjectUsers: List<User>
        get() = allUsers.filter { (it.idKey != activeUser.idKey) && (it.projectId == activeProject.idKey) }

    /**
     * An empty id selects the default user keyed by the cached device id. Unlike in init, any
     * other id always passes false.
     */
    override fun activateUser(userId: String) {
        activeUser = when (userId) {
            "" -> {
                val deviceId = deviceIdentifiers.deviceIdentifier
                coreManager.createOrActivateDefaultUser(deviceId, activeProject)
            }
            else -> coreManager.createOrActivateUser(userId, activeProject, false)
        }
    }

    override fun replaceUserId(user: User, userId: String) {
        val updatedUser = coreManager.replaceUserId(user, userId)
        // Only a change to the active user replaces activeUser and clears its eltenix ids, both
        // cached and stored.
        if (updatedUser.idKey == activeUser.idKey) {
            activeUser = updatedUser
            updateDeviceIdentifiers(null, null, null)
        }
    }

    override fun getIdentifiers(user: User): Identifiers {
        // When the identifiers are invalid, the eltenix ids go out as null while the device and
        // user ids are still sent.
        val isValid = deviceIdentifiers.isValid
        return Identifiers(
            deviceIdentifiers.deviceIdentifier,
            deviceIdentifiers.previousDeviceIdentifier,
            user.userId,
            user.previousUserId,
            if (isValid) deviceIdentifiers.eltenixId else null,
            if (isValid) deviceIdentifiers.crossPlatformEltenixId else null,
            if (isValid) deviceIdentifiers.eltenixIdTimestamp else null,
            coreManager.getPlatformKey(),
            isValid
        )
    }

    override fun getAllIdentifiers(user: User): Identifiers = Identifiers(
        deviceIdentifiers.deviceIdentifier,
        deviceIdentifiers.previousDeviceIdentifier,
        user.userId,
        user.previousUserId,
        deviceIdentifiers.eltenixId,
        deviceIdentifiers.crossPlatformEltenixId,
        deviceIdentifiers.eltenixIdTimestamp,
        null,
        deviceIdentifiers.isValid
    )

    /**
     * A new Versions is built on every read. appBuildVersion and excludeVersion are set only when
     * the project has non-null values, so otherwise the Versions defaults remain.
     */
    override val version: Versions
        get() {
            val project = activeProject
            val versions = Versions(
                sdkVersionName,
                sdkVersionCode,
                appVersion,
                configVersion = project.configuration.sbsConfigVersion,
            )
            project.applicationBuildVersion?.let {
                versions.appBuildVersion = it
            }
            project.configuration.exclude?.version?.let {
                versions.excludeVersion = it
            }
            return versions
        }

    override val appData: ApplicationData
        get() = deviceManager.appVersion

    override val deviceConstants: DeviceConstants
        get() = deviceManager.deviceConstants

    override val deviceResolution: DeviceResolution
        get() = deviceManager.deviceResolution

    override val advertisingId: AdvertisingIdResult
        get() = deviceManager.advertisingId

    override fun getReferrerData(installReferrer: (String) -> Unit) {
        deviceManager.getReferrer(installReferrer)
    }

    /**
     * This overwrites all three ids on the cached object, so passing nulls clears them. It then
     * persists the whole object, including its validity flag, for the active project.
     */
    override fun updateDeviceIdentifiers(eltenixId: Long?, crossPlatformEltenixId: Long?, eltenixIdTimestamp: Long?) {
        deviceIdentifiers.eltenixId = eltenixId
        deviceIdentifiers.crossPlatformEltenixId = crossPlatformEltenixId
        deviceIdentifiers.eltenixIdTimestamp = eltenixIdTimestamp
        deviceManager.updateIdentifiersRepository(deviceIdentifiers, activeProject)
    }

    override fun changeValidStateOfDeviceIdentifiers(state: Boolean) {
        // Reloads the cached identifiers through deviceManager, sets the flag on them, then
        // persists them.
        deviceIdentifiers = deviceManager.initializeDeviceId(activeProject)
        deviceIdentifiers.isValid = state
        deviceManager.updateIdentifiersRepository(deviceIdentifiers, activeProject)
    }

    override val deviceOwner: DTDPlatformOwner
        get() = deviceManager.getDeviceOwner()

    override val platformKey: String?
        get() = coreManager.getPlatformKey()

    override val reportMemorySize: Long
        get() = activeProject.configuration.reportMemorySize
}
