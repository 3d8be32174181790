package com.eltenix.analytics.internal.backend.repository

/**
 * The offer request failed on the way: no connection, a read error or an HTTP error.
 */
object RemoteOfferNoConnection : AbTestOffer()
