/*
 * Outcome of one progression step. ProgressionEvent writes each field under its own key and leaves
 * out the null ones.
 */
package com.eltenix.analytics.internal.domain.events.progressionEvent

data class ProgressionParameter(
    val success: Boolean,
    val duration: Int?,
    val difficulty: Int?,
    val source: String?
)
