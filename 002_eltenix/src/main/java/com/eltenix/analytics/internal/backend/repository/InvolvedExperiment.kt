package com.eltenix.analytics.internal.backend.repository

/**
 * Holds an experiment's numeric id together with its group label.
 */
data class InvolvedExperiment(
    val id: Long,
    val group: String
)
