package com.eltenix.analytics.external.analytics

/**
 * How a currency accrual was obtained. The value is what the SDK stores and sends.
 */
enum class DTDAccrualType(val value: Long) {
    Earned(0),
    Bought(1)
}

/**
 * Earned's value (0) gives Earned; any other value, including a negative one, gives Bought.
 */
fun getAccrualType(value: Long) =
    if (value == DTDAccrualType.Earned.value) DTDAccrualType.Earned else DTDAccrualType.Bought

/**
 * The same mapping called on a stored value.
 */
@JvmName("getAccrualTypeOf")
internal fun Long.getAccrualType() = getAccrualType(this)
