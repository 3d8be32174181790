/*
 * Ties an experiment id to a mutable list of event key strings.
 */
package com.eltenix.analytics.internal.domain.events.abTests

class ExperimentsMask(
    val experimentId: Long,
    val maskEventKeys: MutableList<String> = mutableListOf()
)
