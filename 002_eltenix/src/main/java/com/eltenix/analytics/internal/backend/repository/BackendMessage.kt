/*
 * Pairs a params string with Identifiers; data and id only re-expose those two constructor values.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.Identifiers

internal data class BackendMessage(val params: String, val identifiers: Identifiers) {
    val data: String get() = params
    val id: Identifiers get() = identifiers
}
