/*
 * Turns an AppHttpClient's config into a Ktor client setup: invoke installs logging, JSON content
 * negotiation, timeouts, an optional CachePlugin and default headers, in that order. The instance
 * is itself the configuration lambda, since it implements (HttpClientConfig<*>) -> Unit. The
 * logger level is read again for each logged message.
 */
package com.pridarex.kmmcommons.network

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Configures the HTTP client with various plugins and settings
 * based on the provided configuration
 */
private class ClientConfigurer(
    private val appHttpClient: AppHttpClient
) : (HttpClientConfig<*>) -> Unit {
    override fun invoke(httpClient: HttpClientConfig<*>) {
        // The when is used as a value, so it must cover every HttpLogLevel case; each maps to the
        // Ktor LogLevel of the same name.
        val logLevel  = when(appHttpClient.config.httpLogLevel){
            HttpLogLevel.NONE -> LogLevel.NONE
            HttpLogLevel.HEADERS -> LogLevel.HEADERS
            HttpLogLevel.BODY -> LogLevel.BODY
            HttpLogLevel.ALL -> LogLevel.ALL
        }

        // Setup logging
        httpClient.install(Logging) {
            level = logLevel
            logger = object : Logger {
                override fun log(message: String) {
                    val tag = "HTTP Client"
                    // Each message goes to Napier under the tag "HTTP Client" at debug, verbose or
                    // error priority.
                    when (appHttpClient.config.loggerLevel) {
                        LoggerLevel.DEBUG -> Napier.d(message, tag = tag)
                        LoggerLevel.VERBOSE -> Napier.v(message, tag = tag)
                        LoggerLevel.ERROR -> Napier.e(message, tag = tag)
                    }
                }
            }
        }

        // Setup content negotiation
        httpClient.install(ContentNegotiation) {
            json(
                json = Json {
                    // Lenient parsing and ignoreUnknownKeys let responses with relaxed syntax or
                    // extra fields decode instead of failing.
                    isLenient = true
                    prettyPrint = true
                    ignoreUnknownKeys = true
                }
            )
        }

        // Setup timeout configuration
        httpClient.install(HttpTimeout) {
            // All three timeouts come straight from the config, with no defaults applied here.
            requestTimeoutMillis = appHttpClient.config.requestTimeoutMillis
            connectTimeoutMillis = appHttpClient.config.connectTimeoutMillis
            socketTimeoutMillis = appHttpClient.config.socketTimeoutMillis
        }

        // Setup caching if enabled
        if (appHttpClient.config.enableCaching) {
            httpClient.install(CachePlugin) {
                findCacheEntry = appHttpClient.config.cachePluginConfig.findCacheEntry
                storeCacheEntry = appHttpClient.config.cachePluginConfig.storeCacheEntry
                deleteCacheEntry = appHttpClient.config.cachePluginConfig.deleteCacheEntry
                maxAge = appHttpClient.config.cachePluginConfig.maxAge
            }
        }

        // Add default headers
        httpClient.defaultRequest {
            // Each configured header pair is added to the client's default request.
            appHttpClient.config.headers.forEach { (key, value) ->
                header(key, value)
            }
        }
    }
}
