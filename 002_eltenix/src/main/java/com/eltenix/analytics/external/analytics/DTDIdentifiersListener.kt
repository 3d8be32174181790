package com.eltenix.analytics.external.analytics

/**
 * Receives the identifier the backend gives the device.
 */
fun interface DTDIdentifiersListener {
    fun didReceiveEltenixId(eltenixId: Long)
}
