package com.eltenix.analytics.external.abtest

/**
 * Where a remote config value comes from. The numbers are fixed and stable.
 */
enum class DTDRemoteConfigSource(val value: Int) {
    Empty(0),
    Defaults(1),
    Remote(2),
    AbTest(3)
}
