package com.eltenix.analytics.internal.backend

/**
 * The config request failed on the way: no connection, a read error or an HTTP error.
 */
object ConfigNoConnection : BackendConfig()
