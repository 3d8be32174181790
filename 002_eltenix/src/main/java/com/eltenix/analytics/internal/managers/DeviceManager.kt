/*
 * Works out and stores the device's identity for each project, and passes device, app and
 * install-referrer data on from the injected platform. At construction it picks a platform owner
 * from the coppa flag and from which optional classes can be loaded. That owner then chooses the
 * token source that initializeDeviceId and getAdvertisingId use. Device identifiers, a fallback
 * UUID row and a single SdkTools metadata row live in three separate repositories. Each is read
 * back with getAll, its first matching row is changed in memory, and it is written back through
 * update filtered by its `_id` key.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.ToolsKeys
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult
import com.eltenix.analytics.internal.platform.IPlatform
import com.eltenix.analytics.internal.platform.repository.playservice.IReferrerStateListener
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerState
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.utils.isInvalidAdvertisingId

/**
 * Construction throws when coppaCompliant is false and neither the Google nor the Huawei module
 * class can be loaded, so a misconfigured setup fails here instead of later.
 */
class DeviceManager(
    private val platform: IPlatform,
    private val identifiersRepository: IRepository,
    private val elteNixUuidRepository: IRepository,
    private val toolsStorage: IRepository,
    coppaCompliant: Boolean
) :
    IDeviceManager {


    /**
     * Fully qualified class names probed with Class.forName; only whether they load matters,
     * nothing from them is called in this class.
     */
    private val googleSpace = "com.eltenix.google.GoogleAdvertising"
    private val huaweiSpace = "com.eltenix.huawei.Huawei"
    private val installreferrer = "com.android.installreferrer.api.InstallReferrerClient"
    /**
     * Only assigned in init; it decides whether tokens come from the Google path, the Huawei path
     * or neither.
     */
    private var platformOwner: DTDPlatformOwner

    init {
        val docsUrl = "https://docs.analytics-vendor.example/integration/integration-of-sdk-v2/sdk-integration/android"
        // Order matters: coppaCompliant wins even when both modules are present, and Google is
        // checked before Huawei, so an app bundling both gets Google.
        platformOwner = if (coppaCompliant) DTDPlatformOwner.Other
        else {
            // With coppaCompliant false and neither class found, the constructor throws a plain
            // Exception and no DeviceManager is created.
            if (definition(googleSpace)) DTDPlatformOwner.Google
            else if (definition(huaweiSpace)) DTDPlatformOwner.Huawei
            else throw Exception("Missing dependency com.eltenix:android-google or com.eltenix:android-huawei.\nPossibly incorrect implementation of COPPA control.\nSee documentation: $docsUrl")
        }
    }

    /**
     * <p>Checks whether the given class is available</p>
     **/
    private fun definition(frameworkName: String): Boolean {
        // Class.forName also initializes the class when found; only ClassNotFoundException is
        // caught, so other loading errors reach the caller.
        return try {
            Class.forName(frameworkName)
            true
        } catch (_: ClassNotFoundException) {
            false
        }
    }

    /**
     * Only ReferrerData yields a string; every other state logs a warning and yields null, which
     * getReferrer treats as nothing to report.
     */
    private fun referrerStateHandling(referrerState: ReferrerState): String? {
        return when (referrerState) {
            is ReferrerState.ReceiveStateFail -> {
                Logger.warning("[Referrer State] receive state fail")
                null
            }
            is ReferrerState.BindNotAllowed -> {
                Logger.warning("[Referrer State] bind not allowed")
                null
            }
            is ReferrerState.FeatureNotSupported -> {
                Logger.warning("[Referrer State] feature not supported")
                null
            }
            is ReferrerState.NoInstallReferrerImplementation -> {
                Logger.warning("[Referrer State] no install referrer implementation")
                null
            }
            is ReferrerState.ReferrerData -> {
                val referrer = referrerState.installReferrer
                Logger.info("[Referrer State] installReferrer is $referrer")
                referrer
            }
            is ReferrerState.ServiceDisconnected -> {
                Logger.warning("[Referrer State] service disconnected")
                null
            }
            is ReferrerState.ServiceUnavailable -> {
                Logger.warning("[Referrer State] service unavailable")
                null
            }
        }
    }

    /**
     * Splits on '&' and returns the whole first segment containing utm_content, key included:
     * 'utm_source=x&utm_content=abc' gives 'utm_content=abc', while an empty string or one without
     * that text gives null.
     */
    private fun parseInstallReferrer(installReferrer: String): String? {
        val referrer =
            installReferrer.split("&").firstOrNull { it.contains("utm_content") }
        return if (referrer != null) {
            referrer
        } else {
            Logger.warning("[Referrer State] encrypted facebook referrer data is not found")
            return null
        }
    }

    /**
     * <p>Receives the identifier for user identification,
     * this can be a google or huawei token</p>
     * @return advertisingToken Identification token
     */
    private fun getAdvertisingToken(): String? {
        // Other yields null, which makes initializeDeviceId fall back to the stored UUID.
        return when (platformOwner) {
            DTDPlatformOwner.Google -> getGoogleAdvertisingToken()
            DTDPlatformOwner.Huawei -> getHuaweiIdentifier()
            DTDPlatformOwner.Other -> null
        }
    }

    /**
     * <p>If google value is available we take it, if not, then we follow on the custom one</p>
     * @return googleAdvertisingToken
     */
    private fun getGoogleAdvertisingToken(): String? {
        // An exception result is logged and turned into null, so callers again fall back to the
        // UUID.
        return when (val googleAdvertisingId = platform.googleAdvertisingId) {
            is GoogleAdvertisingIdResult.AdvertisingId -> {
                googleAdvertisingId.token
            }
            is GoogleAdvertisingIdResult.ExceptionData -> {
                Logger.warning(googleAdvertisingId.message)
                null
            }
        }
    }

    /**
     * <p>If huawei value is available we take it, if not, then we follow on the custom one</p>
     * @return huaweiAdvertisingToken
     */
    private fun getHuaweiIdentifier(): String? {
        // Unlike the Google path, an exception here is only logged; whatever token is present is
        // still returned, which may be null.
        val huawei = platform.huaweiTokenData
        val exception = huawei.exception
        if (exception != null) {
            Logger.warning(exception)
        }
        return huawei.token
    }

    /**
     * Lazily creates the fallback id: on an empty table the first call inserts a row built from
     * deviceConstants.eltenixUDID, and later calls return that stored value, so it stays stable
     * while the row persists.
     */
    private fun getElteNixUUID(): String {
        val elteNixUUIDs = elteNixUuidRepository.getAll(ElteNixUuid.columnsTypes) as List<ElteNixUuid>
        return if (elteNixUUIDs.isEmpty()) {
            val id = ElteNixUuid(elteNixUUID = platform.deviceConstants.eltenixUDID)
            elteNixUuidRepository.insert(id)
            id.elteNixUUID
        } else {
            elteNixUUIDs.first().elteNixUUID
        }
    }

    /**
     * <p>If there is such a user, we take it, if not, then we create it again</p>
     * @return user
     */
    override fun initializeDeviceId(project: Project): DeviceIdentifiers {
        // Reads every row and matches by projectId in memory; only the first match for the project
        // is used.
        val usersDevId = identifiersRepository.getAll(DeviceIdentifiers.columnsTypes) as List<DeviceIdentifiers>
        val user = usersDevId.firstOrNull { it.projectId == project.idKey }
        // A valid advertising token wins, otherwise the persisted fallback UUID is used; for
        // example, with the Other owner the token is null, so the UUID becomes the device
        // identifier.
        val advertisingToken = getAdvertisingToken()?.takeUnless { it.isInvalidAdvertisingId() } ?: getElteNixUUID()

        // A new record gets the chosen token plus the fallback UUID; when the UUID was chosen as
        // the token, both fields hold the same value.
        return if (user == null) {
            val newUser = DeviceIdentifiers(
                projectId = project.idKey,
                deviceIdentifier = advertisingToken,
                uuid = getElteNixUUID()
            )
            identifiersRepository.insert(newUser)
            newUser
        } else {
            // When the token differs, for example stored 'A' and now 'B', previousDeviceIdentifier
            // becomes 'A' and deviceIdentifier becomes 'B'. The ids and timestamp assigned against
            // the old identifier are then cleared before the row is rewritten by its _id.
            if (user.deviceIdentifier != advertisingToken) {
                user.previousDeviceIdentifier = user.deviceIdentifier
                user.deviceIdentifier = advertisingToken
                user.eltenixId = null
                user.crossPlatformEltenixId = null
                user.eltenixIdTimestamp = null
                identifiersRepository.update(listOf(EventParam("_id", SqlValue.Long(user.idKey))), user)
            }
            user
        }
    }

    /**
     *  Replaces an invalid stored uuid with a newly generated one
     *  and resets the backend identifiers of the device.
     */
    internal fun checkUnityCustomUUID(identifiers: DeviceIdentifiers): DeviceIdentifiers {
        // Acts only when the stored uuid is invalid and a fallback UUID row already exists;
        // otherwise the record is returned untouched.
        if (identifiers.uuid.isInvalidAdvertisingId()) {
            val elteNixUUIDs = this.elteNixUuidRepository.getAll(ElteNixUuid.columnsTypes) as List<ElteNixUuid>
            val eltenixUUID = elteNixUUIDs.firstOrNull()
            eltenixUUID?.let {
                // The fresh value from deviceConstants.eltenixUDID overwrites the existing row in
                // place rather than inserting, so the table keeps its single row.
                val newUuid = ElteNixUuid(elteNixUUID = platform.deviceConstants.eltenixUDID)
                eltenixUUID.elteNixUUID = newUuid.elteNixUUID
                this.elteNixUuidRepository.update(
                    listOf(EventParam("_id", SqlValue.Long(eltenixUUID.idKey))),
                    eltenixUUID
                )
                // Both deviceIdentifier and uuid take the new value and previousDeviceIdentifier
                // is cleared, unlike initializeDeviceId, which keeps the old identifier.
                identifiers.deviceIdentifier = newUuid.elteNixUUID
                identifiers.uuid = newUuid.elteNixUUID
                identifiers.previousDeviceIdentifier = null
                identifiers.eltenixId = null
                identifiers.crossPlatformEltenixId = null
                identifiers.eltenixIdTimestamp = null
                this.identifiersRepository.update(
                    listOf(EventParam("_id", SqlValue.Long(identifiers.idKey))),
                    identifiers
                )
            }
        }
        // Returns the same instance it was given, changed in place when the reset happened.
        return identifiers
    }

    override fun getReferrer(installReferrer: (String) -> Unit) {
        // Without the install-referrer client class on the classpath, the platform is never asked
        // and the callback never runs.
        if (!definition(this.installreferrer)) return

        // The callback is invoked only for ReferrerData whose string has a utm_content segment,
        // and it receives that whole segment; every other outcome is logged and dropped.
        platform.getInstallReferrer(object : IReferrerStateListener {
            override fun onReferrerState(referrerState: ReferrerState) {
                referrerStateHandling(referrerState)?.let {
                    val referrer = parseInstallReferrer(it)
                    if (referrer != null) {
                        installReferrer(referrer)
                    }
                }
            }

            override fun onReferrerStateClose(referrerState: ReferrerState) {
                Logger.info("[Referrer State] service connection ended")
            }
        })
    }

    /**
     * Plain pass-throughs that read the platform values on each call.
     */
    override fun getAppVersion(): ApplicationData = platform.applicationData
    override fun getDeviceConstants(): DeviceConstants = platform.deviceConstants
    override fun getDeviceResolution(): DeviceResolution = platform.deviceResolution

    /**
     * Unlike getAdvertisingToken, this keeps the limit-ad-tracking flag and the Google error text.
     * The Huawei branch ignores huaweiTokenData.exception, and Other yields ExceptionData with an
     * empty message.
     */
    override fun getAdvertisingId(): AdvertisingIdResult {
        return when (platformOwner) {
            DTDPlatformOwner.Google -> {
                when (val googleAdvertisingId = platform.googleAdvertisingId) {
                    is GoogleAdvertisingIdResult.AdvertisingId -> {
                        AdvertisingIdResult.AdvertisingId(
                            googleAdvertisingId.token,
                            googleAdvertisingId.isLimitAdTrackingEnabled
                        )
                    }
                    is GoogleAdvertisingIdResult.ExceptionData -> {
                        AdvertisingIdResult.ExceptionData(googleAdvertisingId.message)
                    }
                }
            }
            DTDPlatformOwner.Huawei -> {
                val huaweiTokenData = platform.huaweiTokenData
                AdvertisingIdResult.AdvertisingId(
                    huaweiTokenData.token,
                    huaweiTokenData.isLimitAdTrackingEnabled
                )
            }
            DTDPlatformOwner.Other -> AdvertisingIdResult.ExceptionData("")
        }
    }

    override fun updateIdentifiersRepository(deviceIds: DeviceIdentifiers, project: Project) {
        // Passes both projectId and _id as filter params, with projectId taken from the given
        // project and not from deviceIds.
        identifiersRepository.update(
            listOf(
                EventParam("projectId", SqlValue.Long(project.idKey)),
                EventParam("_id", SqlValue.Long(deviceIds.idKey))
            ),
            deviceIds
        )
    }

    /**
     * On first run it inserts the SdkTools row and returns null, so an install is not reported as
     * an upgrade. On a change it stores the new version and returns (old, new), for example
     * ('2.1', '2.2'); if the row exists without a stored version, old becomes ''.
     */
    override fun checkSdkVerionsChanges(): Pair<String, String>? {
        val sdkVersion = platform.applicationData.sdkVersionName
        val toolsList = toolsStorage.getAll(SdkTools.columnsTypes) as List<SdkTools>
        val sdkTools = toolsList.firstOrNull()
        return if (sdkTools != null) {
            val oldSdkVersion = sdkTools.getMetadataByKey(ToolsKeys.SdkVersion.value)
            if (oldSdkVersion != sdkVersion) {
                sdkTools.setMetadataByKey(ToolsKeys.SdkVersion.value, sdkVersion)
                toolsStorage.update(listOf(EventParam("_id", SqlValue.Long(sdkTools.idKey))), sdkTools)
                val oldVersion = oldSdkVersion?.toString() ?: ""
                Pair(oldVersion, sdkVersion)
            } else {
                null
            }
        } else {
            toolsStorage.insert(SdkTools(metadata = mutableMapOf(ToolsKeys.SdkVersion.value to sdkVersion)))
            null
        }
    }

    override fun getDeviceOwner(): DTDPlatformOwner = platformOwner

    override fun updateUsersForABTestMigration(projectData: Map<String, String>) {
        // Returns without writing when the input is empty or no SdkTools row exists. Otherwise
        // each name is mapped through getProjectKeyById before it is stored, and one update writes
        // all pairs.
        if (projectData.isEmpty()) return
        val currentData = (toolsStorage.getAll(SdkTools.columnsTypes) as List<SdkTools>).firstOrNull() ?: return
        projectData.forEach { (name, value) ->
            currentData.setMetadataByKey(currentData.getProjectKeyById(name), value)
        }
        toolsStorage.update(listOf(EventParam("_id", SqlValue.Long(currentData.idKey))), currentData)
    }
}
