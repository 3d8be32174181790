package com.eltenix.analytics.internal.backend.repository

/**
 * The identification answer could not be used, or no connection object was had.
 */
object BackendUserDataError : BackendUserData()
