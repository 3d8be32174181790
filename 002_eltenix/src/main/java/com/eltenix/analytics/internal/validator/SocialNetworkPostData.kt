/*
 * Pairs a post's name with its reason as an immutable value.
 */
package com.eltenix.analytics.internal.validator

data class SocialNetworkPostData(
    val name: String,
    val reason: String
)
