package com.eltenix.analytics.external

/**
 * How many messages the SDK writes to the console. Logger prints a message when its level is at
 * or below the chosen one, so the order runs from the fewest messages to the most. Unknown keeps
 * the current level.
 */
enum class DTDLogLevel {
    Unknown,
    Error,
    Warning,
    Info,
    Debug
}
