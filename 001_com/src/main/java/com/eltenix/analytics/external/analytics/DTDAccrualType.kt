package com.eltenix.analytics.external.analytics

/**
 * How a currency accrual was obtained. The value is what the SDK stores and sends.
 */
enum class DTDAccrualType(val value: Long) {
    Earned(0),
    Bought(1)
}

/**
 * Zero records means Earned; any other count, including a negative one, means Bought.
 */
fun getAccrualType(records: Long) =
    if (records == 0L) DTDAccrualType.Earned else DTDAccrualType.Bought

/**
 * The same mapping called on a stored value.
 */
@JvmName("getAccrualTypeOf")
internal fun Long.getAccrualType() = getAccrualType(this)
