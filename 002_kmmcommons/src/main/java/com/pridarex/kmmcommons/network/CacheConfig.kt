package com.pridarex.kmmcommons.network

/**
 * Cache configuration
 */
internal data class CacheConfig(
    val noCache: Boolean,
    val noStore: Boolean,
    val onlyIfCached: Boolean,
    val maxAge: Int,
    val eTag: String
)
