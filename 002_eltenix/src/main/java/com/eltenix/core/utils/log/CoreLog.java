/*
 * Static logging front end over android.util.Log. One shared LogLevel decides which calls reach
 * Log, while an optional LogEventListener receives every i, d and e message with its level,
 * whatever the setting. Both are global, so setLogLevel, setLogEnabled and setDebugEvent affect
 * all callers at once.
 */
package com.eltenix.core.utils.log;

import android.util.Log;

public class CoreLog {

    public static final String TAG = "ElteNix";
    public static final String TRACKING_DISABLED = "Tracking was disabled for this device";
    /**
     * The default No keeps Log silent until a level is set, but the listener is still notified.
     */
    private static LogLevel logLevel = LogLevel.No;
    private static LogEventListener eventListener = null;

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void setLogEnabled(boolean enabled) {
        if (enabled)
            logLevel = LogLevel.Verbose;
        else
            logLevel = LogLevel.No;
    }

    public static void i(String tag, String message) {
        switch (logLevel) {
            case Verbose:
            case Debug:
            case Info:
                // Log gets an empty string for a null message, but the listener below receives the
                // raw value, possibly null.
                Log.i(tag, message == null?"":message);
                break;
            default:
        }
        if(eventListener != null)
            eventListener.onLog(message, LogLevel.Info);
    }
    public static void i(String tag, String message, Exception e) {
        switch (logLevel) {
            case Verbose:
            case Debug:
            case Info:
                Log.i(tag, message == null?"":message, e);
                break;
            default:
        }
        if(eventListener != null)
            eventListener.onLog(message, LogLevel.Info);
    }

    /**
     * No branch here calls Log, so this method only reaches the listener.
     */
    public static void d(String tag, String message) {
        switch (logLevel) {
            case Verbose:
                break;
            default:
        }
        if(eventListener != null)
            eventListener.onLog(message, LogLevel.Debug);
    }

    public static void e(String tag, String message) {
        switch (logLevel) {
            case Verbose:
            case Debug:
            case Info:
            case Warn:
            case Error:
                // Errors print at Verbose, Debug, Info, Warn and Error, while info messages print
                // only at Verbose, Debug and Info.
                Log.e(tag, message == null?"":message);
                break;
            default:
        }
        if(eventListener != null)
            eventListener.onLog(message, LogLevel.Error);
    }

    public static void e(String tag, String message, Exception e) {
        switch (logLevel) {
            case Verbose:
            case Debug:
            case Info:
            case Warn:
            case Error:
                // Prints the stack trace to standard error as well as passing e to Log.
                e.printStackTrace();
                Log.e(tag, message == null?"":message, e);
                break;
            default:
        }
        if(eventListener != null)
            eventListener.onLog(message, LogLevel.Error);
    }

    public static void notInitializedMessage() {
        i(TAG, "Initialize SDK first");
    }

    /**
     * Replaces any previous listener; passing null stops notifications.
     */
    public static void setDebugEvent(LogEventListener listener) {
        eventListener = listener;
    }


    public interface LogEventListener {

        public void onLog(String message, LogLevel level);
    }
}
