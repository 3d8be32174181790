/*
 * Holds an ad impression's network, revenue and optional placement and unit.
 */
package com.eltenix.analytics.internal.validator

internal data class ValidateAdImpressionData(
    val network: String,
    val revenue: Double,
    val placement: String?,
    val unit: String?
)
