/*
 * Record passed through CachePluginConfig's find and store callbacks, keeping a cached response's
 * headers and content under its key.
 */
package com.pridarex.kmmcommons.network

import kotlinx.serialization.Serializable

/**
 * The serializer is generated for every field, so any storage backend can persist an entry whole.
 */
@Serializable
data class CacheEntry(
    val key: String,
    val eTag: String,
    val maxAge: Int,
    val requestTime: Long,
    val noCache: Boolean,
    val headers: Map<String, String>,
    val content: String
)
