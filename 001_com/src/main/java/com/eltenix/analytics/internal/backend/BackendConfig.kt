/*
 * A sealed common parent type for backend configuration kinds.
 */
package com.eltenix.analytics.internal.backend

sealed class BackendConfig
