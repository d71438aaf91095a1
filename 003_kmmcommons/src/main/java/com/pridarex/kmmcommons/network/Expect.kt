/*
 * Declares the platform Ktor client factory and a DSL that fills an HttpConfig and hands it to
 * AppHttpClient.
 */
package com.pridarex.kmmcommons.network

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig

expect fun httpClient(config: HttpClientConfig<*>.() -> Unit): HttpClient

inline fun buildHttpClient(config: HttpConfig.() -> Unit): AppHttpClient {
    val httpConfig = HttpConfig().apply(config)
    return AppHttpClient(httpConfig)
}
