/*
 * Resolves and persists device identity for analytics. At construction it picks a platform owner
 * from the COPPA flag and from which optional classes can be loaded, and that owner then decides
 * which advertising source feeds advertisingId and initializeDeviceId. Identifiers, the stored
 * ElteNixUuid and the SDK tools metadata each live in a separate IRepository. Each is read with
 * getAll and written back with insert or update. The install referrer arrives asynchronously
 * through a listener, is reduced to its utm_content segment and is handed to the caller's
 * callback.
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
import com.eltenix.analytics.internal.platform.IPlatform
import com.eltenix.analytics.internal.platform.repository.playservice.IReferrerStateListener
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerState
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.utils.isInvalidAdvertisingId
import org.json.JSONArray
import org.json.JSONObject

internal class DeviceManager(
    private val platform: IPlatform,
    private val identifiersRepository: IRepository,
    private val elteNixUuidRepository: IRepository,
    private val toolsStorage: IRepository,
    coppaCompliant: Boolean,
    ) : IDeviceManager {
    /**
     * Assigned once in init and not reassigned anywhere in this class; every advertising lookup
     * branches on it.
     */
    private var platformOwner: DTDPlatformOwner
    /**
     * Fully qualified class names that are probed with Class.forName to detect which optional
     * modules are on the classpath.
     */
    private val googleSpace = "com.eltenix.google.GoogleAdvertising"
    private val huaweiSpace = "com.eltenix.huawei.Huawei"
    private val installreferrer = "com.android.installreferrer.api.InstallReferrerClient"

    init {
        val docsLink = "https://docs.sdk.example/integration/integration-of-sdk-v2/sdk-integration/android"
        // Order matters: a COPPA-compliant setup gets Other without any class probing, and when
        // both modules are present Google wins over Huawei. Without COPPA and without either
        // module, construction throws, so no DeviceManager can exist in that setup.
        platformOwner = if (coppaCompliant) {
            DTDPlatformOwner.Other
        } else if (definition(googleSpace)) {
            DTDPlatformOwner.Google
        } else if (definition(huaweiSpace)) {
            DTDPlatformOwner.Huawei
        } else {
            throw Exception(
                "Missing dependency com.eltenix:android-google or com.eltenix:android-huawei.\n" +
                        "Possibly incorrect implementation of COPPA control.\n" +
                        "See documentation: $docsLink"
            )
        }
    }

    /**
     * Returns true when the named class can be loaded. Class.forName also initializes the class,
     * so its static initializers run on the first successful probe. Only ClassNotFoundException is
     * caught; other loading errors propagate to the caller.
     */
    private fun definition(frameworkName: String): Boolean {
        return try {
            Class.forName(frameworkName)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    override val appVersion: ApplicationData get() {
        return platform.applicationData
    }

    override val deviceConstants: DeviceConstants get() {
        return  platform.deviceConstants
    }

    override val deviceResolution: DeviceResolution get() {
        return platform.deviceResolution
    }

    /**
     * Computed on every read, so each access queries the platform again. For Huawei, the token
     * data is wrapped into an AdvertisingId together with its limit-tracking flag. Other yields an
     * ExceptionData result instead of an identifier.
     */
    override val advertisingId: AdvertisingIdResult get() {
        return when (platformOwner) {
            DTDPlatformOwner.Google -> platform.googleAdvertisingId
            DTDPlatformOwner.Huawei -> {
                val huaweiTokenData = platform.huaweiTokenData
                AdvertisingIdResult.AdvertisingId(huaweiTokenData.token, huaweiTokenData.isLimitAdTrackingEnabled)
            }
            DTDPlatformOwner.Other -> AdvertisingIdResult.ExceptionData("")
        }
    }

    /**
     * Maps a referrer state to the raw referrer string. Only ReferrerData yields a value; every
     * failure state is logged as a warning and returns null.
     */
    private fun referrerStateHandling(referrerState: ReferrerState):String? {
        when(referrerState){
            is ReferrerState.BindNotAllowed ->{
                Logger.warning("[Referrer State] bind not allowed")
                return null
            }
            is ReferrerState.FeatureNotSupported -> {
                Logger.warning("[Referrer State] feature not supported")
                return null
            }
            is ReferrerState.NoInstallReferrerImplementation ->{
                Logger.warning("[Referrer State] no install referrer implementation")
                return null
            }
            is ReferrerState.ReceiveStateFail -> {
                Logger.warning("[Referrer State] receive state fail")
                return null
            }
            is ReferrerState.ReferrerData ->{
                Logger.info("[Referrer State] installReferrer is ${referrerState.installReferrer}")
                return referrerState.installReferrer
            }
            is ReferrerState.ServiceDisconnected ->{
                Logger.warning("[Referrer State] service disconnected")
                return null
            }
            is ReferrerState.ServiceUnavailable ->{
                Logger.warning("[Referrer State] service unavailable")
                return null
            }
            else -> {}
        }
        return null
    }

    /**
     * Returns the first &-separated segment that contains utm_content, with the key included.
     * Example: "utm_source=x&utm_content=abc" splits into two parts and returns "utm_content=abc".
     * Input without that substring gives null and a warning.
     */
    private fun parseInstallReferrer(installReferrer:String):String?{
        val referrerData = installReferrer.split("&").find {
            it.contains("utm_content")
        }
        if(referrerData != null) return referrerData
        Logger.warning("[Referrer State] encrypted facebook referrer data is not found")
        return null
    }

    /**
     * Writes the given identifiers back, passing both the project's key and the record's _id as
     * the parameters that select the row.
     */
    override fun updateIdentifiersRepository(deviceIdentifiers: DeviceIdentifiers, project: Project) {
        identifiersRepository.update(
            listOf(
                EventParam("projectId", SqlValue.Long(project.idKey)),
                EventParam("_id", SqlValue.Long(deviceIdentifiers.idKey))
            ),
            deviceIdentifiers
        )
    }

    /**
     * Only an AdvertisingId result yields a token. An ExceptionData result is logged and becomes
     * null, which makes initializeDeviceId fall back to the stored UUID.
     */
    private fun getGoogleAdvertisingToken() : String? {
        val info = platform.googleAdvertisingId
        when(info){
            is AdvertisingIdResult.AdvertisingId ->{
                return info.token
            }
            is AdvertisingIdResult.ExceptionData ->{
                Logger.warning(info.message)
            }
        }
        return null
    }

    /**
     * Logs any exception reported with the Huawei token data but still returns its token, which
     * can be null.
     */
    private fun getHuaweiIdentifier(): String?{
        val result = platform.huaweiTokenData
        result.exception?.let { Logger.warning(it) }
        return result.token
    }

    /**
     * Chooses the advertising source by platformOwner; Other, the COPPA path, never reads an
     * advertising identifier.
     */
    private fun getAdvertisingToken():String? {
        return when(platformOwner){
            DTDPlatformOwner.Google -> getGoogleAdvertisingToken()
            DTDPlatformOwner.Huawei -> getHuaweiIdentifier()
            DTDPlatformOwner.Other -> null
        }
    }

    /**
     * The first stored row wins. When the repository is empty, a value taken from
     * deviceConstants.eltenixUDID is inserted and returned.
     */
    private fun getElteNixUUID(): String {
        val list = elteNixUuidRepository.getAll(ElteNixUuid.columnsTypes) as List<ElteNixUuid>
        val storedUuid = list.firstOrNull()
        if (storedUuid == null) {
            val newUuid = ElteNixUuid(elteNixUUID = platform.deviceConstants.eltenixUDID)
            elteNixUuidRepository.insert(newUuid)
            return newUuid.elteNixUUID
        } else {
            return storedUuid.elteNixUUID
        }
    }

    // Replaces an invalid stored UUID with a newly generated one and resets the derived identifiers
    internal fun checkUnityCustomUUID(identifiers: DeviceIdentifiers):DeviceIdentifiers{
        // Nothing changes unless isInvalidAdvertisingId rejects the uuid and a stored UUID row
        // exists; otherwise the identifiers come back untouched.
        if (identifiers.uuid.isInvalidAdvertisingId()) {
            val list = elteNixUuidRepository.getAll(ElteNixUuid.columnsTypes) as List<ElteNixUuid>
            val storedUuid = list.firstOrNull()
            if (storedUuid != null) {
                val newUuid = ElteNixUuid(elteNixUUID = platform.deviceConstants.eltenixUDID)
                // The existing row keeps its idKey and only its value changes, so the update
                // targets that same _id instead of adding a second row.
                storedUuid.elteNixUUID = newUuid.elteNixUUID
                elteNixUuidRepository.update(
                    listOf(EventParam("_id", SqlValue.Long(storedUuid.idKey))),
                    storedUuid
                )
                // Both identifiers switch to the new value, and the previous and eltenix ids are
                // cleared because they were tied to the old value. The caller's object is mutated
                // as well as persisted.
                identifiers.deviceIdentifier = newUuid.elteNixUUID
                identifiers.uuid = newUuid.elteNixUUID
                identifiers.previousDeviceIdentifier = null
                identifiers.eltenixId = null
                identifiers.crossPlatformEltenixId = null
                identifiers.eltenixIdTimestamp = null
                identifiersRepository.update(
                    listOf(EventParam("_id", SqlValue.Long(identifiers.idKey))),
                    identifiers
                )
                return identifiers
            }
        }
        return identifiers
    }

    /**
     * Finds this project's identifiers, or creates them, and keeps deviceIdentifier in line with
     * the current advertising token. Example: a stored record holding "A" with a fresh token "B"
     * becomes previous "A" and current "B", with the eltenix ids and timestamp cleared. An
     * unchanged token returns the record without any write.
     */
    override fun initializeDeviceId(project: Project): DeviceIdentifiers {
        val list = identifiersRepository.getAll(DeviceIdentifiers.columnsTypes) as List<DeviceIdentifiers>
        var deviceIdentifiers = list.find {
            it.projectId == project.idKey
        }
        var deviceIdentifier = getAdvertisingToken()
        // A missing token, or one rejected by isInvalidAdvertisingId, falls back to the persisted
        // UUID, so the COPPA path and failed lookups still get an identifier.
        if(deviceIdentifier == null || deviceIdentifier.isInvalidAdvertisingId()){
            deviceIdentifier = getElteNixUUID()
        }
        if (deviceIdentifiers == null) {
            deviceIdentifiers =  DeviceIdentifiers(
                projectId = project.idKey,
                deviceIdentifier = deviceIdentifier,
                uuid = getElteNixUUID() // here UUID is always ElteNixUUID
            )
            identifiersRepository.insert(deviceIdentifiers)

        } else {
            if (deviceIdentifiers.deviceIdentifier != deviceIdentifier) {
                deviceIdentifiers.previousDeviceIdentifier = deviceIdentifiers.deviceIdentifier
                deviceIdentifiers.deviceIdentifier = deviceIdentifier
                deviceIdentifiers.eltenixId = null
                deviceIdentifiers.crossPlatformEltenixId = null
                deviceIdentifiers.eltenixIdTimestamp = null
                identifiersRepository.update(
                    listOf(
                        EventParam(
                            "_id",
                            SqlValue.Long(deviceIdentifiers.idKey)
                        )
                    ), deviceIdentifiers
                )
                return deviceIdentifiers
            }
            return deviceIdentifiers
        }
        return deviceIdentifiers
    }

    /**
     * Does nothing when the InstallReferrerClient class cannot be loaded. Otherwise the callback
     * runs from the listener only for a ReferrerData state whose referrer has a utm_content
     * segment, and it receives that segment rather than the full referrer.
     */
    override fun getReferrer(installReferrer: (String) -> Unit) {
        if(!definition(installreferrer)) return
        platform.getInstallReferrer(
            object : IReferrerStateListener{
                override fun onReferrerState(referrerState: ReferrerState) {
                    val state = referrerStateHandling(referrerState)
                    if (state != null) {
                        val utmContent = parseInstallReferrer(state)
                        if (utmContent != null) installReferrer(utmContent)
                    }
                }

                // Connection close is only logged; the callback is not invoked here.
                override fun onReferrerStateClose(referrerState: ReferrerState) {
                    Logger.info("[Referrer State] service connection ended")
                }

            }
        )
    }

    /**
     * Returns the stored and current versions only when they differ, after saving the new one. On
     * the first run the tools row is created as a one-element JSON array holding the version, and
     * null is returned, so a fresh install reports no change. Example: stored "2.1" and current
     * "2.2" give Pair("2.1", "2.2").
     */
    override fun checkSdkVersionChanges(): Pair<String, String>? {
        val sdkVersion = platform.applicationData.sdkVersionName
        val list = toolsStorage.getAll(SdkTools.columnsTypes) as List<SdkTools>
        val tools = list.firstOrNull()
        if (tools == null) {
            val jsonObject = JSONObject().accumulate(
                ToolsKeys.SdkVersion.value,
                sdkVersion
            )
            val json = JSONArray().put(jsonObject).toString()
            val sdkToolsInfo = SdkTools(metadata = json)
            toolsStorage.insert(sdkToolsInfo)
        } else {
            val storedVersion = tools.getMetadataByKey(ToolsKeys.SdkVersion)
            if (storedVersion != sdkVersion) {
                tools.updateMetadataByKey(ToolsKeys.SdkVersion, sdkVersion)
                toolsStorage.update(
                    listOf(EventParam("_id", SqlValue.Long(tools.idKey))),
                    tools
                )
                return Pair(storedVersion,sdkVersion)
            }
        }
        return null
    }

    override fun getDeviceOwner(): DTDPlatformOwner {
        return platformOwner
    }

    /**
     * Skips both an empty map and a missing tools row. Each name is mapped through
     * getProjectKeyById before its value is set, and all changes are written in one update after
     * the loop.
     */
    override fun updateUsersForABTestMigration(projectData: Map<String, String>) {
        if (projectData.isEmpty()) return
        val currentData = (toolsStorage.getAll(SdkTools.columnsTypes) as List<SdkTools>).firstOrNull() ?: return
        projectData.forEach { (name, value) ->
            currentData.setMetadataByKey(currentData.getProjectKeyById(name), value)
        }
        toolsStorage.update(listOf(EventParam("_id", SqlValue.Long(currentData.idKey))), currentData)
    }
}
