package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

internal interface IUserConfigService {
    /**
     * Takes a nullable level, while the getter below always returns an Int.
     */
    fun setCurrentUserLevel(level: Int?)
    fun getCurrentUserLevel(): Int
    /**
     * Accepts a null marker.
     */
    fun toRemoteConfigParameters(marker: ExperimentMarker?)
    fun resetParametersToLocal()
    fun resetParametersToDefaults()
    fun getUserConfig(): Map<String, ConfigValue>
    fun getChangedConfigParams(): MutableMap<String, DTDRemoteConfigSource>
}
