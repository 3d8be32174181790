/*
 * Sealed base for the offer results that requestABTestOffer returns.
 */
package com.eltenix.analytics.internal.backend.repository

sealed class AbTestOffer
