package com.pridarex.kmmcommons.network

/**
 * A query parameter of a get or delete call.
 */
data class CallParam(val key: String, val value: String)
