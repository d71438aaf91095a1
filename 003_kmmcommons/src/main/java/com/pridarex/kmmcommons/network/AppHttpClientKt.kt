package com.pridarex.kmmcommons.network

/**
 * Applies the caller's block to a fresh HttpConfig, so fields it leaves untouched keep their
 * defaults.
 */
inline fun buildHttpClient(config: HttpConfig.() -> Unit): AppHttpClient {
    val httpConfig = HttpConfig().apply(config)
    return AppHttpClient(httpConfig)
}
