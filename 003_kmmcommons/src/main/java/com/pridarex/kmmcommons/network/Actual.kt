/*
 * Creates the JVM Ktor client on OkHttp from the caller's config plus fixed connection settings.
 */
package com.pridarex.kmmcommons.network

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import java.util.concurrent.TimeUnit

actual fun httpClient(config: HttpClientConfig<*>.() -> Unit): HttpClient =
    HttpClient(OkHttp) {
        config(this)
        engine {
            config {
                // Lets OkHttp retry a request after a connection failure.
                retryOnConnectionFailure(true)
                connectTimeout(30, TimeUnit.SECONDS)
            }
        }
    }
