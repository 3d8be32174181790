package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

internal interface IUserConfigService {
    /**
     * False when a remote value does not fit its default's type, or no defaults are set.
     */
    fun toRemoteConfigParameters(marker: ExperimentMarker): Boolean
    fun clearRemoteConfigParameters()
    fun getUserConfig(): Map<String, Any>
}
