/*
 * Builds a typed parameter map from a stored A/B experiment for the user's group and hands it to
 * the A/B test manager, which holds the live config. Experiments are read from storage for the
 * active project only. Each remote string is cast to the type of its cached default value.
 * getUserConfig returns whatever was last set.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.helpfultools.ABTestDefaultParamsCache
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository

internal class UserConfigService(
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager,
    private val abTestExperimentsStorage: IRepository,
    private val abTestDefaultParamsCache: ABTestDefaultParamsCache
): IUserConfigService {

    /**
     * The default's runtime type picks the parser: a default of 5 with remote "7" gives 7, while
     * remote "abc" gives null. Boolean accepts only exact "true" or "false", and a null or
     * other-typed default always yields null.
     */
    private fun castValue(original: Any?, remote: String): Any? = when(original) {
        is Boolean -> remote.toBooleanStrictOrNull()
        is Int -> remote.toIntOrNull()
        is Long -> remote.toLongOrNull()
        is Double -> remote.toDoubleOrNull()
        is Float -> remote.toFloatOrNull()
        is String -> remote
        else -> null
    }

    private fun getAllExperiments() = stateManager
        .activeProject
        .let { project -> (abTestExperimentsStorage
            .getAll(AbTestsExperiment.getColumnsTypes()) as List<AbTestsExperiment>)
            .filter { it.projectId == project.idKey }
        }

    override fun toRemoteConfigParameters(marker: ExperimentMarker): Boolean {
        val defaults = abTestDefaultParamsCache
            .defaults
        // With no defaults no parameter can be typed, so the current config is left unchanged.
        if (defaults.isEmpty()) {
            Logger.error("[A/B-Test Module] Default parameters is empty, the start of the experiment is impossible")
            return false
        }

        var result = true
        // If no experiment matches the marker, nothing is set and true is returned.
        getAllExperiments().find { experiment ->
            experiment.experimentId == marker.idKey
        }?.let { experiment ->
            mutableMapOf<String, Any>().also { experimentParameters ->
                experiment.parameters.forEach { item ->
                    val remoteValue = item.values.getOrElse(marker.group) { "" }
                    val defaultValue = defaults[item.key]
                    // A missing group value becomes "", which parses only for String defaults; a
                    // key absent from defaults also yields null.
                    val value = castValue(defaultValue, remoteValue as String)

                    if (value != null) {
                        experimentParameters[item.key] = value
                    } else {
                        // Failed keys are left out, but the remaining ones are still set and the
                        // call returns false.
                        result = false
                        Logger.error("[A/B-Test Module] Remote value for the key [${item.key}] can't be cast to default value type!")
                    }
                }
            }.also { newConfig ->
                abTestManager
                    .setConfig(newConfig)
            }
        }

        return result
    }

    override fun clearRemoteConfigParameters() {
        abTestManager.setConfig(mapOf())
    }

    override fun getUserConfig(): Map<String, Any> = abTestManager
        .getConfig()
}
