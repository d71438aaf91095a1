package com.pridarex.kmmcommons.utils

import kotlinx.coroutines.flow.Flow

/**
 * Wrap Flow<T: Any> to CommonFlow to provide function that can be used in all platform
 * */
fun <T : Any> Flow<T>.asCommonFlow(): CommonFlow<T> {
    // Wraps without copying; collecting the result collects this flow through delegation.
    return CommonFlow(this)
}
