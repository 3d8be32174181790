/*
 * Sealed root type for the result of Backend.requestConfig.
 */
package com.eltenix.analytics.internal.backend

sealed class BackendConfig
