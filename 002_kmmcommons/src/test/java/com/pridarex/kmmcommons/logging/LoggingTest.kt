/*
 * Checks that, once initLogger() has run, the debug, info, warn and error helpers reach Android's
 * log at the matching priority, under a tag equal to the calling object's fully qualified class
 * name, and that error output also includes the throwable's message.
 */
package com.pridarex.kmmcommons.logging

import android.util.Log
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggingTest {

    @Test
    fun helpersLogUnderReceiverClassName() {
        initLogger()
        debug("d")
        info("i")
        warn("w")
        error("e", IllegalStateException("boom"))

        val logs = ShadowLog.getLogsForTag(LoggingTest::class.java.name)
        assertTrue(logs.any { it.type == Log.DEBUG && it.msg == "d" })
        assertTrue(logs.any { it.type == Log.INFO && it.msg == "i" })
        assertTrue(logs.any { it.type == Log.WARN && it.msg == "w" })
        assertTrue(logs.any { it.type == Log.ERROR && it.msg.startsWith("e") && it.msg.contains("boom") })
    }
}
