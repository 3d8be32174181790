/*
 * Named location with an optional source and difficulty. Its timestamp is fixed at construction
 * and is left out of equality.
 */
package com.eltenix.analytics.internal.domain.events.progressionEvent

data class Location(
    val name: String,
    val source: String?,
    val difficulty: Int?
) {
    val timestamp: Long = System.currentTimeMillis()
}
