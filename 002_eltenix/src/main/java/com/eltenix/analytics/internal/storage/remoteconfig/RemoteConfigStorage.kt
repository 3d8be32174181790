/*
 * Keeps remote config values on disk for each user and mirrors the loaded ones in memory. Under
 * filesDir/eltenix_remotes/<appKey>, each user has a folder named by the user id, optionally
 * preceded by DEFAULT_PREFIX and then ACTIVE_PREFIX. Each folder holds JSON files for the new and
 * active configs and their test variants, and an empty DeviceCounting file in the project folder
 * marks device counting. initialize has to run first, because the methods that list or create
 * folders do nothing, or return false, while fileDirectory is null. readConfig picks or renames
 * the user folder and loads the maps, writeConfig stores a new config, activateNewConfig promotes
 * new to active, and awaitIfRead lets a caller block until a read has finished.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.queue.QueueManager
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class RemoteConfigStorage : IRemoteConfigStorage {
    /**
     * ACTIVE_PREFIX and DEFAULT_PREFIX are stacked in that order, so bob as the active default
     * user lives in DTD_Active_DTD_Default_bob. The other names are the four JSON files inside a
     * user folder and the DeviceCounting marker beside the user folders.
     */
    companion object {
        const val ELTENIX_REMOTES = "eltenix_remotes"
        const val NEW_CONFIG_NAME = "NewConfig"
        const val ACTIVE_CONFIG_NAME = "ActiveConfig"
        const val DEVICE_COUNTING = "DeviceCounting"
        const val NEW_TEST_CONFIG = "NewTestConfig"
        const val ACTIVE_TEST_CONFIG = "ActiveTestConfig"
        const val ACTIVE_PREFIX = "DTD_Active_"
        const val DEFAULT_PREFIX = "DTD_Default_"
    }

    override var currentConfigIsUsed: Boolean = false
    /**
     * Loaded from NewConfig plus NewTestConfig by readConfig, or set directly by updateNewConfig;
     * null means nothing is loaded.
     */
    private var localNewConfig: Map<String, ConfigValue>? = null
    /**
     * The map getActiveConfig hands out. It is null before a successful read or after
     * clearLocalConfigs, and it is an empty map after deleteActiveConfigFiles found and removed
     * ActiveConfig.
     */
    private var localActiveConfig: Map<String, ConfigValue>? = null
    /**
     * Set true only at the end of a readConfig that did not throw; resetIsReady clears it so that
     * awaitIfRead blocks again.
     */
    private var isRead = false
    private var appKey: String? = null
    /**
     * The project folder, assigned on the queue by initialize. It stays null until that block
     * runs, or when creating the folder threw.
     */
    private var fileDirectory: File? = null
    /**
     * A single slot: each awaitIfRead replaces the callback, and readConfig invokes whatever is
     * stored when it finishes.
     */
    private var onComplete: (() -> Unit)? = null
    /**
     * The folder that writeConfig, activateNewConfig and deleteActiveConfigFiles work in;
     * readConfig, writeConfig and renameActiveConfigFolder set it.
     */
    private var activeUserFolder: File? = null
    /**
     * The last user id given to isUserCanBeChanged or isUserCanBeReplaced, with an empty id stored
     * as null.
     */
    private var prevUserId: String? = null

    /**
     * Held only by clearLocalConfigs; no other access to the config maps takes it.
     */
    private val lock = Any()

    /**
     * The queued check covers a read that completed before this callback was stored: readConfig
     * already called the old slot, so this block fires the new callback once isRead is true. If
     * the read is still pending, readConfig's own call at its end fires it instead.
     */
    private fun setOnCompleteCallback(callback: (() -> Unit)?) {
        onComplete = callback
        QueueManager.remoteConfigStorageQueue {
            if (isRead) {
                onComplete?.invoke()
            }
        }
    }

    /**
     * Removes only the two test config files of the given folder; a failure is printed and
     * ignored, and the normal configs stay in place.
     */
    private fun deleteTestExperimentFiles(activeUserFolder: File) {
        try {
            val newTestConfig = File(activeUserFolder, NEW_TEST_CONFIG)
            val activeTestConfig = File(activeUserFolder, ACTIVE_TEST_CONFIG)
            if (newTestConfig.exists()) {
                newTestConfig.delete()
            }
            if (activeTestConfig.exists()) {
                activeTestConfig.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The directory is returned whether or not mkdirs reported success; null comes only from a
     * thrown error.
     */
    private fun createRemoteConfigFolder(context: Context, projectFolderName: String): File? {
        try {
            val dataDirectory = File(context.filesDir, ELTENIX_REMOTES)
            if (!dataDirectory.exists()) {
                dataDirectory.mkdirs()
            }
            val projectDirectory = File(dataDirectory, projectFolderName)
            return if (!projectDirectory.exists()) {
                projectDirectory.mkdirs()
                projectDirectory
            } else {
                projectDirectory
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Each entry becomes an object with one field, whose name is the value text and whose number
     * is the source value. For example, color -> red gives {"color":{"red":n}}, where n is
     * source.value. The puts in the loop replace what JSONObject(this) built for each key, so only
     * this nested form is written.
     */
    private fun Map<String, ConfigValue>.toJson(): JSONObject {
        val json = JSONObject(this)
        forEach {
            val jsonObject = JSONObject().apply {
                put(it.value.value.toString(), it.value.source.value)
            }

            json.put(it.key, jsonObject)
        }
        return json
    }

    /**
     * Reverses toJson: the inner object's field name becomes the value, and its int is matched
     * against DTDRemoteConfigSource.value, so {"color":{"red":n}} gives color ->
     * ConfigValue("red", source n). An entry whose number matches no source is dropped, and an
     * entry that is not an object throws from getJSONObject.
     */
    private fun fromJson(json: JSONObject): MutableMap<String, ConfigValue> {
        val map = mutableMapOf<String, ConfigValue>()
        json.keys().forEach {
            val keyEntry = json.getJSONObject(it)
            val keys = JSONObject(keyEntry.toString())
            var value = ""
            var sourceValue = 0
            // Only the first value-to-source pair of an entry is read
            val keysIterator = keys.keys()
            if (keysIterator.hasNext()) {
                val key = keysIterator.next()
                value = key
                sourceValue = keys.getInt(key)
            }

            val source = enumValues<DTDRemoteConfigSource>().find { it.value == sourceValue }
            source?.let { source -> map[it] = ConfigValue(value, source) }
        }
        return map
    }

    /**
     * Strips prefix from the folder's name and moves the folder directly under fileDirectory, so
     * DTD_Active_bob becomes bob.
     */
    private fun deleteFolderPrefix(folder: File?, prefix: String): File? {
        if (folder == null) return null
        val newFolderName = folder.name.removePrefix(prefix)
        val folderFile = File(fileDirectory, newFolderName)
        folder.renameTo(folderFile)
        return folderFile
    }

    /**
     * The prefix ACTIVE_PREFIX and the name "bob" give "DTD_Active_bob" inside fileDirectory.
     */
    private fun renameFolderWithPrefix(folder: File?, prefix: String, newFolderName: String): File? {
        if (folder == null) return null

        // Переименование папки (добавление префикса к названию)
        val folderFile = File(fileDirectory, "$prefix$newFolderName")
        folder.renameTo(folderFile)
        return folderFile

    }

    /**
     * appKey is stored at once and also names the project folder. fileDirectory is set only when
     * the queued block runs, so the disk methods see null until then.
     */
    override fun initialize(appKey: String, context: Context) {
        this.appKey = appKey
        QueueManager.remoteConfigStorageQueue {
            fileDirectory = createRemoteConfigFolder(context, appKey)
        }

    }

    /**
     * Returns false when the project folder is unknown, DeviceCounting exists or listing fails.
     * Otherwise it answers whether userId differs from the user of the active folder. The
     * exception is an active default folder with no prevUserId yet: then a userId with no folder
     * of its own gives false. DTD_Active_alice with bob gives true; DTD_Active_DTD_Default_x, a
     * null prevUserId and bob gives false.
     */
    override fun isUserCanBeChanged(userId: String): Boolean {
        var checkId = false
        val projectDirectory = fileDirectory ?: return false
        if (File(projectDirectory, DEVICE_COUNTING).exists()) return false
        val files = projectDirectory.listFiles() ?: return false
        // Uses contains rather than startsWith, so the combined prefix is found anywhere in a
        // name.
        val hasDefaultFile =
            files.find { it.name.contains(ACTIVE_PREFIX + DEFAULT_PREFIX) } != null
        // For an active default folder this leaves DEFAULT_PREFIX on the name, so it never equals
        // a plain userId.
        val prevUser = files.firstOrNull { it.name.contains(ACTIVE_PREFIX) }?.name?.removePrefix(ACTIVE_PREFIX)
        if (hasDefaultFile && prevUserId == null) {
            // Strips ACTIVE_PREFIX, then DEFAULT_PREFIX, from each name to find a folder already
            // kept for userId; checkId becomes true when none exists.
            val currentUserConfig = files.firstOrNull {
                var filterPrefix = it.name
                if (filterPrefix.startsWith(ACTIVE_PREFIX)) {
                    filterPrefix = filterPrefix.removePrefix(ACTIVE_PREFIX)
                }
                if (filterPrefix.startsWith(DEFAULT_PREFIX)) {
                    filterPrefix = filterPrefix.removePrefix(DEFAULT_PREFIX)
                }
                if (filterPrefix == userId) {
                    true
                } else false
            }
            checkId = currentUserConfig == null
        }

        // Reached only after the early returns above, so a call that returned early leaves
        // prevUserId unchanged.
        prevUserId = if (userId.isEmpty()) null else userId
        // With checkId true the result is always false. Otherwise a null prevUser, meaning no
        // active folder, makes any userId count as changeable.
        return if (!checkId) {
            userId != prevUser
        } else {
            !checkId
        }
    }

    /**
     * True only when a folder for fromUserId exists, with prefixes stripped as above, and the
     * active folder already belongs to toUserId. For example, folders alice and DTD_Active_bob
     * give true for alice to bob. An active default folder keeps DEFAULT_PREFIX after stripping,
     * so it never matches. prevUserId is set only when no early return is taken.
     */
    override fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean {
        val projectDirectory = fileDirectory ?: return false
        if (File(projectDirectory, DEVICE_COUNTING).exists() || fromUserId == toUserId) return false

        val files = projectDirectory.listFiles() ?: return false
        val currentUserConfig = files.firstOrNull {
            var filterPrefix = it.name
            if (filterPrefix.startsWith(ACTIVE_PREFIX)) {
                filterPrefix = filterPrefix.removePrefix(ACTIVE_PREFIX)
            }
            if (filterPrefix.startsWith(DEFAULT_PREFIX)) {
                filterPrefix = filterPrefix.removePrefix(DEFAULT_PREFIX)
            }
            if (filterPrefix == fromUserId) {
                true
            } else false
        } ?: return false
        val currentUserFile =
            files.find { it.name.contains(ACTIVE_PREFIX) } ?: return false
        val user = currentUserFile.name.removePrefix(ACTIVE_PREFIX)
        prevUserId = if (toUserId.isEmpty()) null else toUserId

        return user == toUserId
    }


    /**
     * Blocks at most 5 seconds. A timeout returns silently, so callers must cope with configs that
     * are not loaded yet.
     */
    override fun awaitIfRead() {
        if (isRead) return
        val latch = CountDownLatch(1)
        setOnCompleteCallback { latch.countDown() }
        latch.await(5L, TimeUnit.SECONDS)
    }

    /**
     * With isRead false, awaitIfRead waits for the next readConfig instead of returning at once.
     */
    override fun resetIsReady() {
        isRead = false
    }

    /**
     * Returns the in-memory map only; nothing is read from disk here.
     */
    override fun getActiveConfig(): Map<String, ConfigValue>? {
        return localActiveConfig
    }

    /**
     * On the queue, the project folder's entries are indexed by prefix, a user folder is chosen
     * and perhaps renamed, and its files are loaded into memory. A null userId only reuses the
     * active folder, a non-empty id moves activity to that user's folder, and an empty id
     * activates a default folder.
     */
    override fun readConfig(userId: String?) {
        // Read on the calling thread before queuing, so the value at call time decides whether
        // test files survive.
        val needCacheTest =
            Core.instance.abTestInitialData.cacheTestExperiment

        QueueManager.remoteConfigStorageQueue {
            try {
                val projectDirectory = fileDirectory ?: return@remoteConfigStorageQueue
                val files = projectDirectory.listFiles() ?: return@remoteConfigStorageQueue
                var deviceCounting = false
                // Keyed by prefix, so only one folder per prefix is kept. If two names share a
                // prefix, the one listed last wins, and listFiles gives no order guarantee.
                val prefixDirectories = mutableMapOf<String, File>()
                files.forEach {
                    val name = it.name

                    // The combined prefix is tested before ACTIVE_PREFIX because such names also
                    // start with ACTIVE_PREFIX. The DeviceCounting marker only sets the flag and
                    // is left out of the map.
                    if (name.startsWith(DEVICE_COUNTING)) {
                        deviceCounting = true
                    } else if (name.startsWith("$ACTIVE_PREFIX$DEFAULT_PREFIX")) {
                        prefixDirectories["$ACTIVE_PREFIX$DEFAULT_PREFIX"] = it
                    } else if (name.startsWith(ACTIVE_PREFIX)) {
                        prefixDirectories[ACTIVE_PREFIX] = it
                    } else if (name.startsWith(DEFAULT_PREFIX)) {
                        prefixDirectories[DEFAULT_PREFIX] = it
                    } else {
                        // Plain names are user folders without any prefix, keyed by the user id
                        // itself.
                        prefixDirectories[name] = it
                    }
                }

                var userFolder: File? = null
                when {
                    // No user given: the active folder is used as it is, default first, with no
                    // renaming.
                    userId == null -> {
                        userFolder = prefixDirectories[ACTIVE_PREFIX + DEFAULT_PREFIX] ?: prefixDirectories[ACTIVE_PREFIX]
                    }

                    userId.isNotEmpty() -> {
                        // The first indexed folder, whatever its prefix, is renamed to
                        // ACTIVE_PREFIX+userId; with no folders, renameFolderWithPrefix returns
                        // null.
                        if (deviceCounting) {
                            userFolder = renameFolderWithPrefix(
                                prefixDirectories.values.firstOrNull(), ACTIVE_PREFIX, userId
                            )

                        } else {
                            val defaultFolder = prefixDirectories[ACTIVE_PREFIX + DEFAULT_PREFIX]
                            val active = prefixDirectories[ACTIVE_PREFIX]
                            userFolder =
                                defaultFolder ?: active
                            // A default folder's stripped name still begins with DEFAULT_PREFIX,
                            // so it never counts as already belonging to userId.
                            if (userFolder?.name?.removePrefix(ACTIVE_PREFIX) != userId) {
                                val userFolderByKey = prefixDirectories[userId]
                                // An unprefixed folder already kept for this user wins. Otherwise
                                // the default folder is taken over as ACTIVE_PREFIX+userId.
                                userFolder =
                                    userFolderByKey?.let {
                                        renameFolderWithPrefix(it, ACTIVE_PREFIX, userId)
                                    } ?: renameFolderWithPrefix(defaultFolder, ACTIVE_PREFIX, userId)

                                // Strip ACTIVE_PREFIX from the previously active folders so that only the
                                // chosen folder carries it.
                                deleteFolderPrefix(defaultFolder, ACTIVE_PREFIX)
                                deleteFolderPrefix(active, ACTIVE_PREFIX)
                            }
                        }
                    }

                    // Reached only for an empty id, since the null and non-empty cases come first.
                    userId == "" -> {
                        val defaultFolder = prefixDirectories[ACTIVE_PREFIX + DEFAULT_PREFIX]
                        if (defaultFolder != null) {
                            userFolder = defaultFolder
                        } else if (deviceCounting) {
                            val userFolderByKey = prefixDirectories.values.firstOrNull()
                            // For example, DTD_Active_bob becomes DTD_Active_DTD_Default_bob.
                            val newFolderName =
                                userFolderByKey?.name?.removePrefix(ACTIVE_PREFIX)
                            val newFolderFile = File(
                                projectDirectory, ACTIVE_PREFIX + DEFAULT_PREFIX + newFolderName
                            )
                            userFolderByKey?.renameTo(newFolderFile)
                            userFolder = newFolderFile

                        } else {
                            // Without device counting, an inactive default folder is made active
                            // and any active user folder is demoted; with no DEFAULT_PREFIX
                            // folder, userFolder stays null.
                            val userDefault = prefixDirectories[DEFAULT_PREFIX]
                            userDefault?.let {
                                // The full name is kept, so DTD_Default_x becomes DTD_Active_DTD_Default_x.
                                userFolder = renameFolderWithPrefix(
                                    it, ACTIVE_PREFIX, it.name
                                )
                            }
                            val userActive = prefixDirectories[ACTIVE_PREFIX]
                            deleteFolderPrefix(userActive, ACTIVE_PREFIX)
                        }
                    }
                }
                // Unless test experiments are to be cached, their files are removed before
                // loading, so no test entries are merged below.
                userFolder?.let {
                    if (!needCacheTest) deleteTestExperimentFiles(it)
                }
                val newConfigFile = File(userFolder, NEW_CONFIG_NAME)
                val activeConfigFile = File(userFolder, ACTIVE_CONFIG_NAME)
                val newTestConfigFile = File(userFolder, NEW_TEST_CONFIG)
                val activeTestConfigFile = File(userFolder, ACTIVE_TEST_CONFIG)
                var newConfig: MutableMap<String, ConfigValue>? = null
                // Test entries are merged over the main ones, so a key present in both takes the
                // test value; the test file is read only when the main file exists.
                if (newConfigFile.exists()) {
                    newConfig = fromJson(JSONObject(newConfigFile.readText()))
                    if (newTestConfigFile.exists()) {
                        newConfig.putAll(fromJson(JSONObject(newTestConfigFile.readText())))
                    }
                }

                // A missing file sets the map to null rather than keeping the earlier one.
                localNewConfig = newConfig

                var activeConfig: MutableMap<String, ConfigValue>? = null
                if (activeConfigFile.exists()) {
                    activeConfig = fromJson(JSONObject(activeConfigFile.readText()))
                    if (activeTestConfigFile.exists()) {
                        activeConfig.putAll(fromJson(JSONObject(activeTestConfigFile.readText())))
                    }
                }

                localActiveConfig = activeConfig
                this.activeUserFolder = userFolder
                // Reached only if nothing threw. A failure leaves isRead as it was but still runs
                // onComplete.
                isRead = true
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // Runs after failures too. The early returns at the top skip it, and a waiter in
            // awaitIfRead then waits until its timeout.
            onComplete?.invoke()

        }
    }

    /**
     * Renames the first ACTIVE_PREFIX folder found, and isDefaultUser adds DEFAULT_PREFIX. If no
     * folder is active, nothing happens.
     */
    override fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean) {
        QueueManager.remoteConfigStorageQueue {
            val currentDirectory = fileDirectory
            try {
                if (userId == null || currentDirectory == null) return@remoteConfigStorageQueue
                // Takes the first listed active folder, default or not, and points
                // activeUserFolder at the new name.
                val folderPrefix = currentDirectory.listFiles()?.find { it.name.startsWith(ACTIVE_PREFIX) }
                if (folderPrefix != null) {
                    val renamedFolder = if (isDefaultUser) {
                        File(currentDirectory, ACTIVE_PREFIX + DEFAULT_PREFIX + userId)
                    } else {
                        File(currentDirectory, ACTIVE_PREFIX + userId)
                    }
                    folderPrefix.renameTo(renamedFolder)
                    activeUserFolder = renamedFolder
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Only a folder named exactly fromUserId, with no prefix, is renamed; prefixed folders and a
     * missing folder are left alone.
     */
    override fun renameConfig(fromUserId: String, toUserId: String) {
        QueueManager.remoteConfigStorageQueue {
            val currentDirectory = fileDirectory
            try {
                currentDirectory?.let {
                    val folderPrefix = File(it, fromUserId)
                    if (folderPrefix.exists()) {
                        folderPrefix.renameTo(File(it, toUserId))
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Changes memory only, with nothing written; activateNewConfig later copies this map into
     * localActiveConfig.
     */
    override fun updateNewConfig(newConfig: Map<String, ConfigValue>) {
        localNewConfig = newConfig
    }

    /**
     * Writes config as NewConfig in the folder ACTIVE_PREFIX, then DEFAULT_PREFIX when isDefault,
     * then userId, creating the folder if needed; bob with isDefault gives
     * DTD_Active_DTD_Default_bob. NewConfig is overwritten each time. NewTestConfig is written
     * only for a non-empty testConfig, so an earlier test file stays otherwise. The in-memory maps
     * are not changed.
     */
    override fun writeConfig(
        userId: String, isDefault: Boolean, config: Map<String, ConfigValue>,
        testConfig: Map<String, ConfigValue>
    ) {
        QueueManager.remoteConfigStorageQueue {
            val currentDirectory = fileDirectory
            try {
                currentDirectory?.let { directory ->
                    val folders = directory.listFiles()
                    // Another user's active folder loses ACTIVE_PREFIX, so at most one folder stays
                    // active; DTD_Active_DTD_Default_x becomes DTD_Default_x unless x is this
                    // default user.
                    folders?.find { it.name.startsWith(ACTIVE_PREFIX) }?.let { folder ->
                        val userTemp = folder.name.removePrefix(ACTIVE_PREFIX)
                        // Compares the name without ACTIVE_PREFIX, so a folder that already
                        // belongs to this user keeps its name.
                        if (userTemp != if (isDefault) DEFAULT_PREFIX + userId else userId) {
                            try {
                                folder.renameTo(
                                    File(
                                        directory, userTemp
                                    )
                                )
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }
                    }
                    var folderName = userId
                    if (isDefault) {
                        folderName = DEFAULT_PREFIX + folderName
                    }
                    folderName = ACTIVE_PREFIX + folderName
                    val currentFolder = File(
                        directory, folderName
                    )
                    if (!currentFolder.exists()) {
                        currentFolder.mkdirs()
                    }

                    // activateNewConfig and deleteActiveConfigFiles act on this folder from now
                    // on.
                    activeUserFolder = currentFolder
                    val newConfigFile = File(currentFolder, NEW_CONFIG_NAME)
                    newConfigFile.writeText(config.toJson().toString())
                    if (testConfig.isNotEmpty()) {
                        val newTestConfigFile = File(currentFolder, NEW_TEST_CONFIG)
                        newTestConfigFile.writeText(testConfig.toJson().toString())
                    }

                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A folder is deleted when its name, after removing DEFAULT_PREFIX, equals a listed id.
     * ACTIVE_PREFIX folders never match unless an id itself starts with ACTIVE_PREFIX.
     */
    override fun removeInactiveConfigFolders(usersIds: List<String>) {
        QueueManager.remoteConfigStorageQueue {
            try {
                val currentDirectory = fileDirectory
                currentDirectory?.listFiles()?.forEach { folder ->
                    var withoutPrefix = folder.name
                    if (withoutPrefix.startsWith(DEFAULT_PREFIX)) {
                        withoutPrefix = withoutPrefix.removePrefix(DEFAULT_PREFIX)
                    }

                    // Every id is compared; a folder equal to any of them is deleted with its
                    // contents.
                    usersIds.forEach { userId ->
                        if (withoutPrefix == userId) {
                            folder.deleteRecursively()
                        }
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The memory swap happens at once on the caller's thread, while the file renames are queued. A
     * null localNewConfig leaves the active map as it was, and otherwise the same map object
     * becomes both the new and the active config.
     */
    override fun activateNewConfig() {
        localNewConfig?.let { newConfig ->
            localActiveConfig = newConfig
        }
        QueueManager.remoteConfigStorageQueue {
            try {
                activeUserFolder?.let { folder ->
                    val newConfigFile = File(folder, NEW_CONFIG_NAME)
                    val activeConfigFile = File(folder, ACTIVE_CONFIG_NAME)
                    // ActiveConfig is replaced only when a NewConfig exists. The test pair is
                    // handled on its own below, so a new test file is activated even without a new
                    // main file.
                    if (newConfigFile.exists()) {
                        if (activeConfigFile.exists()) {
                            activeConfigFile.delete()
                        }
                        newConfigFile.renameTo(
                            File(folder, ACTIVE_CONFIG_NAME)
                        )

                    }
                    val newTestConfigFile = File(folder, NEW_TEST_CONFIG)
                    val activeTestConfigFile = File(folder, ACTIVE_TEST_CONFIG)
                    if (newTestConfigFile.exists()) {
                        if (activeTestConfigFile.exists()) {
                            activeTestConfigFile.delete()
                        }
                        newTestConfigFile.renameTo(
                            File(folder, ACTIVE_TEST_CONFIG)
                        )

                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs on the caller's thread, not on the queue. A map is reset to empty, not null, only when
     * its file existed; the test files are deleted without touching the maps.
     */
    override fun deleteActiveConfigFiles() {
        activeUserFolder?.let { folder ->
            try {
                val newConfigFile = File(folder, NEW_CONFIG_NAME)
                val activeConfigFile = File(folder, ACTIVE_CONFIG_NAME)
                val newTestConfigFile = File(folder, NEW_TEST_CONFIG)
                val activeTestConfigFile = File(folder, ACTIVE_TEST_CONFIG)
                if (newConfigFile.exists()) {
                    localNewConfig = mutableMapOf()
                    newConfigFile.delete()
                }
                if (activeConfigFile.exists()) {
                    localActiveConfig = mutableMapOf()
                    activeConfigFile.delete()
                }
                if (newTestConfigFile.exists()) newTestConfigFile.delete()
                if (activeTestConfigFile.exists()) activeTestConfigFile.delete()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sets both maps to null, unlike deleteActiveConfigFiles, which leaves empty maps. Files on
     * disk are kept.
     */
    override fun clearLocalConfigs() {
        synchronized(lock) {
            localActiveConfig = null
            localNewConfig = null
        }
    }

    /**
     * User counting removes the DeviceCounting marker and device counting creates it;
     * isUserCanBeChanged, isUserCanBeReplaced and readConfig check for the marker.
     */
    override fun setCountingType(isUserCounting: Boolean) {
        QueueManager.remoteConfigStorageQueue {
            val currentDirectory = fileDirectory
            try {
                currentDirectory?.let {
                    val deviceCountingFile = File(it, DEVICE_COUNTING)
                    if (isUserCounting) {
                        if (deviceCountingFile.exists()) deviceCountingFile.delete()
                    } else {
                        if (!deviceCountingFile.exists()) deviceCountingFile.createNewFile()
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Queued wrapper that removes the test files of the current active folder; with no active
     * folder it does nothing.
     */
    override fun deleteTestExperimentFiles() {
        QueueManager.remoteConfigStorageQueue {
            activeUserFolder?.let { deleteTestExperimentFiles(it) }

        }
    }
}
