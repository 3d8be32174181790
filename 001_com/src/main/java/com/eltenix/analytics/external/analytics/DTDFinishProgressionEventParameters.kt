/*
 * Carries the results of a finished progression: whether it succeeded, its duration, and resource
 * amounts spent and earned by resource name. clone() copies it and toString() renders it as an
 * indented block for logging.
 */
package com.eltenix.analytics.external.analytics

class DTDFinishProgressionEventParameters {

    var successfulCompletion: Boolean = false
    var duration: Int = 0
    var spent = mapOf<String, Long>()
    var earned = mapOf<String, Long>()

    /**
     * spent and earned are copied as references, so the clone holds the same map objects;
     * assigning a new map on either instance does not affect the other.
     */
    internal fun clone() = DTDFinishProgressionEventParameters().apply {
        successfulCompletion = this@DTDFinishProgressionEventParameters.successfulCompletion
        duration = this@DTDFinishProgressionEventParameters.duration
        spent = this@DTDFinishProgressionEventParameters.spent
        earned = this@DTDFinishProgressionEventParameters.earned
    }

    override fun toString(): String {
        val bf = StringBuffer()
        bf.append("\n\t successfulCompletion: $successfulCompletion\n")
        bf.append("\t duration: $duration\n")
        // Empty maps get no section at all. For example, spent = {"gold": 5} adds "spent:" then
        // "resource: gold amount: 5", while an empty earned map adds nothing.
        if (!spent.isEmpty()) {
            bf.append("\t spent: \n")
            for ((key, value) in spent) bf.append("\t\tresource: $key amount: $value \n")
        }
        if (!earned.isEmpty()) {
            bf.append("\t earned: \n")
            for ((key, value) in earned) bf.append("\t\tresource: $key amount: $value \n")
        }
        return bf.toString()
    }

}
