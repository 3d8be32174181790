package com.eltenix.analytics.internal.backend

/**
 * The config answer could not be used: an unexpected response or a body that does not parse.
 */
object ConfigErr : BackendConfig()
