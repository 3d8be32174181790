/*
 * Holds the A/B-test remote configuration as one shared collection: caller-supplied defaults seed
 * it, and parameters fetched through Core.abTestProxy are laid over it. Setting defaults copies
 * the map, passes it to Core's default-params cache and rebuilds the collection with
 * Defaults-sourced values. applyConfig and resetConfig later overlay or rebuild it. All access to
 * config and defaults is guarded by one lock object. The waiting times and the cached-experiment
 * flag change only before Core is initialized; later calls log a warning and leave them unchanged.
 */
package com.eltenix.analytics.external.abtest

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.validator.ValidatorRules

object DTDRemoteConfig {

    /**
     * The getter always returns this same instance, which applyDefaults and applyRemoteParams
     * change in place.
     */
    val config: DTDRemoteConfigCollection = DTDRemoteConfigCollection()
        get() = synchronized(lock) { field }

    var defaults: Map<String, Any> = mapOf()
        set(value) {
            synchronized(lock) {
                // toMap stores a copy, so later edits to a caller's mutable map do not change the
                // stored defaults.
                field = value.toMap()
                Core.abTestDefaultParamsCache.defaults = field
                applyDefaults(value)
            }
        }
        get() = synchronized(lock) { field }

    private val lock = Object()


    private fun applyDefaults(defaultValues: Map<String, Any>) {
        // Clearing first means keys missing from the new defaults disappear, including any that
        // came from remote parameters.
        config.reset()
        for (entry in defaultValues) {
            config[entry.key] = DTDRemoteConfigValue(entry.value, DTDRemoteConfigSource.Defaults)
        }
        Logger.info("[A/B-Test Module] Default parameters was applied")
    }


    private fun applyRemoteParams(configRemoteData: Map<String, Any>) {
        for (entry in configRemoteData) {
            // Only keys present in the remote map are touched; other keys keep their current value
            // and Defaults source.
            config[entry.key].localSource = DTDRemoteConfigSource.Remote
            config[entry.key].value = entry.value
        }
        Logger.info("[A/B-Test Module] Remote parameters was applied")
    }

    var remoteConfigWaiting: Double
        get() {
            return Core.abTestInitialData.abConfigWaiting
        }
        set(value) {
            if (Core.isInitialized) {
                Logger.warning("[A/B-Test Module] RemoteConfigWaiting can't be changed after SDK has been initialized")
                return
            }
            // A null result leaves the stored waiting time as it was.
            val validWaiting = ValidatorRules.validateWaitingValue("setRemoteConfigWaiting", 0.0, value)
            if (validWaiting != null) {
                Core.abTestInitialData.abConfigWaiting = validWaiting.toDouble()
                return
            }
        }

    var groupDefinitionWaiting: Double
        get() {
            return Core.abTestInitialData.abGroupWaiting
        }
        set(value) {
            if (Core.isInitialized) {
                Logger.warning("[A/B-Test Module] RemoteConfigWaiting can't be changed after SDK has been initialized")
                return
            }
            // Same flow as remoteConfigWaiting, but this validator call passes 0.1 instead of 0.0.
            val validWaiting = ValidatorRules.validateWaitingValue("groupDefinitionWaiting", 0.1, value)
            if (validWaiting != null) {
                Core.abTestInitialData.abGroupWaiting = validWaiting.toDouble()
                return
            }
        }

    fun cacheTestExperiment() {
        if (Core.isInitialized) {
            Logger.warning("[A/B-Test Module] CacheTestExperiment can't be called after SDK has been initialized")
            return
        }
        Core.abTestInitialData.cacheTestExperiment = true
    }

    fun applyConfig() {
        // Runs before the lock is taken and before the proxy's config is read.
        Core.abTestProxy.tryStartInvolvedExperiment()
        synchronized(lock) {
            val configRemote = Core.abTestProxy.getConfig()
            // With no remote parameters, the collection is rebuilt from the defaults alone.
            if (configRemote.isEmpty()) {
                applyDefaults(defaults)
            } else {
                applyRemoteParams(configRemote)
            }
        }
    }

    fun resetConfig() {
        // The proxy is reset first; then every entry goes back to its default value and source.
        Core.abTestProxy.resetConfig()
        synchronized(lock) {
            applyDefaults(defaults)
        }
    }
}
