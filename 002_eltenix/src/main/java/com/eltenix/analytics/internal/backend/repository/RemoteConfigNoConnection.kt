package com.eltenix.analytics.internal.backend.repository

/**
 * The experiments request failed on the way: no connection, a read error or an HTTP error.
 */
object RemoteConfigNoConnection : RemoteConfigSealedClass()
