/*
 * Checks that setting the Unknown level keeps the earlier Warning level, and that at Warning only
 * error and warning calls reach the log. Logged lines are told apart from other output by the
 * library's tag.
 */
package com.eltenix.analytics.internal.logger

import android.util.Log
import com.eltenix.analytics.external.DTDLogLevel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    @Test
    fun printsOnlyUpToTheChosenLevelAndUnknownKeepsIt() {
        Logger.setLogLevel(DTDLogLevel.Warning)
        // Unknown must not replace the Warning set just before.
        Logger.setLogLevel(DTDLogLevel.Unknown)
        Logger.error("e")
        Logger.warning("w")
        Logger.info("i")
        Logger.debug("d")
        assertEquals(DTDLogLevel.Warning, Logger.getLogLevel())
        val logged = ShadowLog.getLogs().filter { it.tag.contains("[ElteNix") }
        // Info and debug are filtered out; error and warning appear in call order.
        assertEquals(listOf(Log.ERROR, Log.WARN), logged.map { it.type })
    }
}
