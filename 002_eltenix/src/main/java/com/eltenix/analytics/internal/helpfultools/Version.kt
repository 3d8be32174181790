/*
 * Wraps a version string. Equality compares the text exactly.
 */
package com.eltenix.analytics.internal.helpfultools

data class Version(val version: String)
