/*
 * Holds one replaceable map of A/B test default parameters, starting empty.
 */
package com.eltenix.analytics.internal.helpfultools

class ABTestDefaultParamsCache {
    private var savedDefaults = mapOf<String, Any?>()

    var defaults : Map<String, Any?>
        get() { return savedDefaults }
        set(newValue) { savedDefaults = newValue }
}
