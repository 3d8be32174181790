/*
 * Pairs two integers, x and y, as an immutable value type.
 */
package com.eltenix.analytics.internal.platform.repository.android

data class Resolution(val x: Int, val y: Int)
