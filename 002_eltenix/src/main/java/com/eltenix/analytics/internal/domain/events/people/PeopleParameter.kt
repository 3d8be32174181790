package com.eltenix.analytics.internal.domain.events.people

/**
 * Typed value of a user card property. Each subclass holds its own value; the conversions live in
 * PeopleParameterKt.
 */
sealed class PeopleParameter
