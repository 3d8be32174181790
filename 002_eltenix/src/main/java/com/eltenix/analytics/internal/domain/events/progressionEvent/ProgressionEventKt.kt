/*
 * Shared strings for progression events: the event code and the key names used in the nested
 * parameters JSON and in the log output.
 */
@file:JvmName("ProgressionEventKt")

package com.eltenix.analytics.internal.domain.events.progressionEvent

internal const val PROGRESSION_CODE = "pe"

internal const val LOCATION_DIFFICULTY_KEY = "difficulty"

internal const val LOCATION_SOURCE_KEY = "source"

internal const val LOCATION_COMPLETION = "success"

internal const val LOCATION_DURATION = "duration"
