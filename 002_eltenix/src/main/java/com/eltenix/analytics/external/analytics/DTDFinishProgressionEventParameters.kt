/*
 * Holds the outcome of a finished progression event: the success flag, the duration, and the spent
 * and earned resource maps. DTDAnalytics.finishProgressionEvent hands it to the analytics proxy,
 * and any unset field keeps its default.
 */
package com.eltenix.analytics.external.analytics

class DTDFinishProgressionEventParameters {

    /**
     * Success or fail play event
     * default: false
     */
    var successfulCompletion = false

    /**
     * Duration of single play event
     * default: 0
     */
    var duration = 0

    /**
     * Spent resources during play event
     * default: [ : ]
     */
    var spent = mapOf<String, Long>()

    /**
     * Earned resources during play event
     * default: [ : ]
     */
    var earned = mapOf<String, Long>()

    /**
     * Builds a new instance with the same field values, but spent and earned are shared by
     * reference, not copied.
     */
    internal fun clone(): DTDFinishProgressionEventParameters {
        return DTDFinishProgressionEventParameters().apply {
            successfulCompletion = this@DTDFinishProgressionEventParameters.successfulCompletion
            duration = this@DTDFinishProgressionEventParameters.duration
            spent = this@DTDFinishProgressionEventParameters.spent
            earned = this@DTDFinishProgressionEventParameters.earned
        }
    }

    /**
     * Builds an indented multi-line dump and skips the spent or earned section when its map is
     * empty, so a default instance prints only the success and duration lines.
     */
    override fun toString() = buildString {
        append("\n")
        append("\t successfulCompletion: $successfulCompletion\n")
        append("\t duration: $duration\n")
        if (spent.isNotEmpty()) {
            append("\t spent: \n")
            spent.forEach {
                append("\t\tresource: ${it.key} amount: ${it.value} \n")
            }
        }
        if (earned.isNotEmpty()) {
            append("\t earned: \n")
            earned.forEach {
                append("\t\tresource: ${it.key} amount: ${it.value} \n")
            }
        }
    }
}
