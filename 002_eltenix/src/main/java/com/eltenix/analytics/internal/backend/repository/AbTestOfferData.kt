package com.eltenix.analytics.internal.backend.repository

/**
 * A received offer: the experiments the device was put into, each with its group. An empty list
 * means the backend refused the offer.
 */
data class AbTestOfferData(val experiments: List<InvolvedExperiment>) : AbTestOffer()
