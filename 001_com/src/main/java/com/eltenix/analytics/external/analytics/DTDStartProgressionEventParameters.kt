/*
 * Carries the options for starting a progression: a difficulty and a source, both null until set.
 */
package com.eltenix.analytics.external.analytics

class DTDStartProgressionEventParameters {
    /**
     * Only setDifficulty writes it from outside the module, so null means it was never set.
     */
    internal var difficulty: Int? = null
    var source: String? = null

    /**
     * Sets the difficulty of the progression.
     *
     * @param difficulty difficulty value
     */
    fun setDifficulty(difficulty: Int) {
        this.difficulty = difficulty
    }

    internal fun clone() = DTDStartProgressionEventParameters().apply {
        difficulty = this@DTDStartProgressionEventParameters.difficulty
        source = this@DTDStartProgressionEventParameters.source
    }

    /**
     * Unset values print as "null".
     */
    override fun toString() = "difficulty:$difficulty\nsource:$source\n"

}
