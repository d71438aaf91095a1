/*
 * Checks that toJson and toModel round-trip a serializable class with a list field, and that
 * malformed JSON makes toModel return null and, once initLogger() has run, log an error under the
 * tag of String, the receiver's class.
 */
package com.pridarex.kmmcommons.utils

import android.util.Log
import com.pridarex.kmmcommons.logging.initLogger
import kotlinx.serialization.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@Serializable
data class Note(val title: String, val tags: List<String>)

@RunWith(RobolectricTestRunner::class)
class SerializationUtilsTest {

    @Test
    fun roundTripsAndLogsMalformedJson() {
        val note = Note("kmm", listOf("a", "b"))
        assertEquals(note, note.toJson().toModel<Note>())

        initLogger()
        assertNull("{title: ".toModel<Note>())
        assertTrue(ShadowLog.getLogsForTag(String::class.java.name).any { it.type == Log.ERROR })
    }
}
