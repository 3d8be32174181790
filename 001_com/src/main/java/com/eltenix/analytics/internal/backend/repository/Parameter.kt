/*
 * Mutable pairing of a key with a map of values of any type.
 */
package com.eltenix.analytics.internal.backend.repository

data class Parameter(var key: String, var values: Map<String, Any>)
