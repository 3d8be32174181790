/*
 * Holds one keyed parameter whose values map names to arbitrary objects; getParameters serializes
 * it.
 */
package com.eltenix.analytics.internal.backend.repository

data class Parameter(
    var key: String,
    var values: Map<String, Any>
)
