package com.pridarex.kmmcommons.network

class CachePluginConfig {

    /**
     * Defaults do nothing: every lookup returns null, and store and delete are no-ops.
     */
    var findCacheEntry: suspend (key: String) -> CacheEntry? = { null }
    var storeCacheEntry: suspend (key: String, response: CacheEntry) -> Unit = { _, _ -> }
    var deleteCacheEntry: suspend (key: String) -> Unit = { _ -> }
    var maxAge: Int = 0

    /**
     * When true, every GET is answered from the cache alone, as under only-if-cached.
     */
    var forceCache: Boolean = false
}
