package com.eltenix.analytics.internal.modues.observers

/**
 * Told whether user counting is on: 1 when it is, 0 when it is not.
 */
internal interface IUserCountingListener {
    fun onChanged(value: Int)
}
