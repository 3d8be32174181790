/*
 * Constants for app, build, SBS, config and exclude versions; config uses -1L and SBS 0L.
 */
package com.eltenix.analytics.internal.backend

internal const val EMPTY_APP_VERSION: String = ""

internal const val EMPTY_BUILD_VERSION: String = ""

internal const val EMPTY_SBS_VERSION = 0L

internal const val EMPTY_CONFIG_VERSION = -1L

internal val EMPTY_EXCLUDE_VERSION = null
