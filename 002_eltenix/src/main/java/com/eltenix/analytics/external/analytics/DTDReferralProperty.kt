package com.eltenix.analytics.external.analytics

/**
 * Keys of the referrer data passed to [DTDAnalytics.referrer].
 */
enum class DTDReferralProperty {
    Source,
    Campaign,
    Content,
    Medium,
    Term
}
