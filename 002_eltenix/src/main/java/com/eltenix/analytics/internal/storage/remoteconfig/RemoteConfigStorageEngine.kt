/*
 * Implements the config storage contract without keeping any config. Queries return false or an
 * empty map, and write, rename, delete, activation and wait calls do nothing. The one action is in
 * readConfig, which runs the onComplete callback when it is non-null and ignores the user id.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

internal class RemoteConfigStorageEngine : IRemoteConfigStorage {
    override var currentConfigIsUsed: Boolean = false
    /**
     * Optional callback run by readConfig; a null value makes readConfig a no-op.
     */
    private var onComplete: (() -> Unit)? = null

    override fun initialize(appKey: String, context: Context) {

    }

    /**
     * Both user checks return false for any ids.
     */
    override fun isUserCanBeChanged(userId: String): Boolean {
        return false
    }

    override fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean {
        return false
    }

    /**
     * Narrows the interface's nullable return to a non-null empty map, so callers here never get
     * null.
     */
    override fun getActiveConfig(): Map<String, ConfigValue> {
        return emptyMap()
    }

    override fun resetIsReady() {
    }

    override fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean) {

    }

    override fun renameConfig(fromUserId: String, toUserId: String) {

    }

    /**
     * The safe call skips the invoke when no callback is set.
     */
    override fun readConfig(userId: String?) {
        onComplete?.invoke()
    }

    override fun updateNewConfig(newConfig: Map<String, ConfigValue>) {

    }

    override fun writeConfig(
        userId: String,
        isDefault: Boolean,
        config: Map<String, ConfigValue>,
        testConfig: Map<String, ConfigValue>
    ) {
    }

    override fun removeInactiveConfigFolders(usersIds: List<String>) {
    }

    override fun activateNewConfig() {
    }

    override fun deleteActiveConfigFiles() {
    }

    override fun clearLocalConfigs() {
    }

    override fun setCountingType(isUserCounting: Boolean) {
    }

    override fun awaitIfRead() {
    }

    override fun deleteTestExperimentFiles() {
    }
}
