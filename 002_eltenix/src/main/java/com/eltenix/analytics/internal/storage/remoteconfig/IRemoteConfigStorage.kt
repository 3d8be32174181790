/*
 * Declares per-user config storage. It must be initialised with an app key and an Android Context.
 * It can then read, write, rename, activate and delete configs or their folders and files.
 * writeConfig stores a user's main and test config together with a default flag.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

internal interface IRemoteConfigStorage {
    fun initialize(appKey: String, context: Context)
    fun isUserCanBeChanged(userId: String): Boolean
    fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean
    var currentConfigIsUsed: Boolean
    /**
     * Nullable, so callers must handle the absence of an active config.
     */
    fun getActiveConfig() : Map<String, ConfigValue>?
    fun resetIsReady()
    fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean)
    fun renameConfig(fromUserId: String, toUserId: String)
    fun readConfig(userId: String?)
    fun updateNewConfig(newConfig: Map<String, ConfigValue>)
    /**
     * Main and test maps are passed separately but written in one call.
     */
    fun writeConfig(userId: String, isDefault: Boolean, config: Map<String, ConfigValue>, testConfig: Map<String, ConfigValue>)
    fun removeInactiveConfigFolders(usersIds: List<String>)
    fun activateNewConfig()
    fun deleteActiveConfigFiles()
    fun clearLocalConfigs()
    fun setCountingType(isUserCounting: Boolean)
    fun awaitIfRead()
    fun deleteTestExperimentFiles()
}
