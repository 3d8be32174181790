/*
 * Carries a nullable token, the ad-tracking limit flag and an optional exception message together.
 */
package com.eltenix.analytics.internal.platform

data class HuaweiTokenData(val token: String?, val isLimitAdTrackingEnabled: Boolean, val exception: String?)
