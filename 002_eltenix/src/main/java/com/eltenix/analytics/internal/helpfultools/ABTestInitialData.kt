/*
 * Mutable A/B test start settings: two waiting values and a cache flag, which clone copies into a
 * new instance.
 */
package com.eltenix.analytics.internal.helpfultools

class ABTestInitialData(var abConfigWaiting: Double,
                        var abGroupWaiting: Double,
                        var cacheTestExperiment: Boolean = false) {

    fun clone(): ABTestInitialData = ABTestInitialData(abConfigWaiting, abGroupWaiting, cacheTestExperiment)

}
