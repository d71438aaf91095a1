/*
 * Checks that watch on a CommonFlow delivers values on the main looper and stops after close().
 * Robolectric queues main-looper work, so each idle() runs what is pending: the first lets the
 * watcher start, the second delivers 1 and 2, and the third shows that 3 goes nowhere after close.
 * extraBufferCapacity lets tryEmit succeed without suspending.
 */
package com.pridarex.kmmcommons.utils

import android.os.Looper
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommonFlowTest {

    @Test
    fun watchDeliversOnMainThreadUntilClosed() {
        val flow = MutableSharedFlow<Int>(extraBufferCapacity = 10)
        val seen = mutableListOf<Pair<Int, Boolean>>()
        val watcher = flow.asCommonFlow().watch { seen += it to (Looper.myLooper() == Looper.getMainLooper()) }
        shadowOf(Looper.getMainLooper()).idle()

        flow.tryEmit(1)
        flow.tryEmit(2)
        shadowOf(Looper.getMainLooper()).idle()
        watcher.close()
        flow.tryEmit(3)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(1 to true, 2 to true), seen)
    }
}
