package com.eltenix.analytics.internal.backend.repository

/**
 * The experiments answer could not be used: an unexpected response or a body that does not parse.
 */
object RemoteConfigErr : RemoteConfigSealedClass()
