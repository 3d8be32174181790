/*
 * Writes SDK log messages either to a host-supplied handler or to Logcat, filtered by a level that
 * starts at Error. Each message carries a tag made of the current time and the SDK version set
 * through setSdkVersion.
 */
package com.eltenix.analytics.internal.logger

import android.util.Log
import com.eltenix.analytics.external.DTDLogLevel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object Logger {
    private var sdkVersion: String = ""
    private var logLevel: DTDLogLevel =
        DTDLogLevel.Error

    private val sdfDate = defineDateFormat()
    private fun defineDateFormat(): SimpleDateFormat {
        return SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH)
    }

    var IMessageHandler: ((Int, String)->Unit)? = null

    private fun printLog(level: DTDLogLevel, text: String, throwable: Throwable?) {
        // The comparison uses enum declaration order, so a message passes when its level is at or
        // before the configured one.
        if (level <= logLevel) {
            // When a handler is set, it receives the level ordinal and one assembled line, and
            // Logcat is skipped.
            IMessageHandler?.let {
                val log = StringBuilder()
                log.append(tag())
                log.append("${level.name.uppercase()} $text")

                throwable?.let {
                    log.append(" $it")
                }

                it.invoke(level.ordinal, log.toString())
                return
            }

            // Levels other than these four, such as Unknown, are dropped.
            when (level) {
                DTDLogLevel.Error -> Log.e(tag(), text, throwable)
                DTDLogLevel.Warning -> Log.w(tag(), text, throwable)
                DTDLogLevel.Info -> Log.i(tag(), text, throwable)
                DTDLogLevel.Debug -> Log.d(tag(), text, throwable)
                else -> {}
            }
        }
    }

    private fun tag(): String {
        val dateStr = sdfDate.format(Date())
        return "$dateStr [ElteNix$sdkVersion] "
    }

    fun debug(text: String, throwable: Throwable? = null) {
        printLog(DTDLogLevel.Debug, text, throwable)
    }

    fun info(text: String, throwable: Throwable? = null) {
        printLog(DTDLogLevel.Info, text, throwable)
    }

    fun warning(text: String, throwable: Throwable? = null) {
        printLog(DTDLogLevel.Warning, text, throwable)
    }

    fun error(text: String, throwable: Throwable? = null) {
        printLog(DTDLogLevel.Error, text, throwable)
    }

    fun setSdkVersion(sdkVersion: String) {
        // The leading space gives a tag like [ElteNix 1.2.3]; before this call the tag reads
        // [ElteNix].
        this.sdkVersion = " $sdkVersion"
    }

    fun setLogLevel(level: DTDLogLevel) {
        // Unknown is ignored, and the current level is kept.
        if (level != DTDLogLevel.Unknown) logLevel = level
    }

    fun getLogLevel(): DTDLogLevel {
        return logLevel
    }
}
