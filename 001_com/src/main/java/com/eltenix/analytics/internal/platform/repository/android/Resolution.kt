/*
 * Immutable pair of integer x and y values with data-class equality.
 */
package com.eltenix.analytics.internal.platform.repository.android

data class Resolution(val x: Int, val y: Int)
