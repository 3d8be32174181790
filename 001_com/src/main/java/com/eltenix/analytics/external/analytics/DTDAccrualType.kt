package com.eltenix.analytics.external.analytics

/**
 * Zero records means Earned; any other count, including a negative one, means Bought.
 */
fun getAccrualType(records: Long) =
    if (records == 0L) DTDAccrualType.Earned else DTDAccrualType.Bought
