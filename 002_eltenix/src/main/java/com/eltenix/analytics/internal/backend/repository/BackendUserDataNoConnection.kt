package com.eltenix.analytics.internal.backend.repository

/**
 * The identification request failed while connecting or reading.
 */
object BackendUserDataNoConnection : BackendUserData()
