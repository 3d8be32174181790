/*
 * Pairs a payload string with identifiers for the content builder.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.Identifiers

internal data class BackendMessage(val data : String, val id : Identifiers)
