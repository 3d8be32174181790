package com.eltenix.core.utils.log;

/**
 * CoreLog's levels, from No (nothing written to Logcat) to the most detailed, Verbose.
 */
public enum LogLevel {
    No,
    Verbose,
    Debug,
    Info,
    Warn,
    Error
}
