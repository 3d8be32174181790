package com.eltenix.analytics.internal.backend.repository

/**
 * The offer answer could not be used: an unexpected response or a body that does not parse.
 */
object OfferErr : AbTestOffer()
