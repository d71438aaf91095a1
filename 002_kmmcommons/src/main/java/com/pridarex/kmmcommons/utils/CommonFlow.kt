package com.pridarex.kmmcommons.utils

import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Platform flow management, can be use in native code to observe the flow
 *
 * @param origin Original flow
 */
class CommonFlow<T : Any>(private val origin: Flow<T>) : Flow<T> by origin {

    /**
     * Function that observe the flow on the main thread
     *
     * @param block Function to be executed when flow emits
     */
    fun watch(block: (T) -> Unit): Closeable {
        // Each watch gets its own Job, so close() cancels only this collection.
        val job = Job()

        onEach {
            // block runs on Dispatchers.Main.
            block(it)
        }.launchIn(CoroutineScope(Dispatchers.Main + job))

        return object : Closeable {
            override fun close() {
                job.cancel()
            }
        }
    }
}
