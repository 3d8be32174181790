/*
 * Converts a raw map into config values, tagging every entry Remote; entries with null values are
 * kept.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

private fun Map<String, Any?>.toConfigMap(): Map<String, ConfigValue> = this.mapNotNull {
    it.key to ConfigValue(it.value, DTDRemoteConfigSource.Remote)
}.toMap().toMutableMap()
