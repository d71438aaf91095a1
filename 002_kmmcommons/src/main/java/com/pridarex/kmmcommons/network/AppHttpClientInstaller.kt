/*
 * Configures a Ktor HTTP client from the settings held by an AppHttpClient, used as the
 * configuration block passed when the client is built. It installs logging, JSON content
 * negotiation and timeouts, a cache plugin only when caching is enabled, then bearer
 * authentication and default headers. The auth callbacks read tokens through authConfig when Ktor
 * calls them, not when the client is configured. When a token refresh succeeds, the new tokens are
 * written back through the same authConfig.
 */
package com.pridarex.kmmcommons.network

import com.pridarex.kmmcommons.utils.json as libraryJson
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.header
import io.ktor.http.parameters
import io.ktor.serialization.kotlinx.json.json

/**
 * Simply configures the client by installing all the clients plugin needed for the library such as logging, cache and negotiation
 */
internal class AppHttpClientInstaller(
    private val appHttpClient: AppHttpClient
) : (HttpClientConfig<*>) -> Unit {

    override fun invoke(httpClient: HttpClientConfig<*>) {
        // The when is used as a value and has no else branch, so any new HttpLogLevel constant
        // needs its own case here.
        val logLevel = when (appHttpClient.config.httpLogLevel) {
            HttpLogLevel.NONE -> LogLevel.NONE
            HttpLogLevel.HEADERS -> LogLevel.HEADERS
            HttpLogLevel.BODY -> LogLevel.BODY
            HttpLogLevel.ALL -> LogLevel.ALL
        }
        httpClient.install(
            Logging, loggingConfig(
                logLevel = logLevel,
                appHttpClient = appHttpClient
            )
        )

        httpClient.install(
            ContentNegotiation, contentNegotiationConfig()
        )
        httpClient.install(
            HttpTimeout
        ) {
            requestTimeoutMillis = appHttpClient.config.requestTimeoutMillis
            connectTimeoutMillis = appHttpClient.config.connectTimeoutMillis
            socketTimeoutMillis = appHttpClient.config.socketTimeoutMillis
        }
        // The cache callbacks, maxAge and forceCache are taken from cachePluginConfig once, when
        // the client is configured.
        if (appHttpClient.config.enableCaching) {
            httpClient.install(
                CachePlugin
            ) {
                findCacheEntry = appHttpClient.config.cachePluginConfig.findCacheEntry
                storeCacheEntry = appHttpClient.config.cachePluginConfig.storeCacheEntry
                deleteCacheEntry = appHttpClient.config.cachePluginConfig.deleteCacheEntry
                maxAge = appHttpClient.config.cachePluginConfig.maxAge
                forceCache = appHttpClient.config.cachePluginConfig.forceCache
            }
        }

        httpClient.install(Auth) {
            bearer {
                // The first tokens come from the access and refresh tokens read through
                // authConfig.
                loadTokens {
                    BearerTokens(
                        accessToken = appHttpClient.config.authConfig.readAccessToken(),
                        refreshToken = appHttpClient.config.authConfig.readRefreshToken()
                    )
                }
                // Ktor runs this when a request gets an unauthorized response. It posts a
                // refresh_token grant form to the OAuth token endpoint. markAsRefreshTokenRequest
                // keeps the Auth plugin from treating this request as one it must authenticate or
                // refresh.
                refreshTokens {
                    val refreshTokenInfo: TokenInfo =
                        client.submitForm(
                            url = appHttpClient.config.authConfig.oAuthConfig.tokenEndpointUri,
                            formParameters = parameters {
                                append("grant_type", "refresh_token")
                                append(
                                    "client_id",
                                    appHttpClient.config.authConfig.oAuthConfig.clientId
                                )
                                append(
                                    "refresh_token",
                                    oldTokens?.refreshToken
                                        ?: appHttpClient.config.authConfig.readRefreshToken()
                                )
                            }
                        ) { markAsRefreshTokenRequest() }.body()

                    // A response without an access token yields an empty bearer token, not a null.
                    val newAccessToken = refreshTokenInfo.accessToken ?: ""
                    val newRefreshToken =
                        refreshTokenInfo.refreshToken ?: oldTokens?.refreshToken
                        ?: appHttpClient.config.authConfig.readRefreshToken()

                    // Tokens are stored only when the response has both tokens non-empty. For
                    // example, a response with an access token but no refresh token returns that
                    // access token with the previous refresh token, and storage is left unchanged.
                    return@refreshTokens if (refreshTokenInfo.accessToken.isNullOrEmpty() || refreshTokenInfo.refreshToken.isNullOrEmpty()) {
                        BearerTokens(newAccessToken, newRefreshToken)
                    } else {
                        appHttpClient.config.authConfig.storeAccessToken(newAccessToken)
                        appHttpClient.config.authConfig.storeRefreshToken(newRefreshToken)
                        BearerTokens(newAccessToken, newRefreshToken)
                    }
                }
            }
        }
        // Every configured header is added to each request made by this client.
        httpClient.defaultRequest {
            appHttpClient.config.headers.forEach { (key, value) ->
                header(key, value)
            }
        }
    }
}

/**
 * Logs at the given level through AppHttpClientLogger.
 */
internal fun loggingConfig(logLevel: LogLevel, appHttpClient: AppHttpClient): Logging.Config.() -> Unit = {
    level = logLevel
    logger = AppHttpClientLogger(appHttpClient)
}

/**
 * JSON bodies with the library's lenient settings, unknown keys ignored.
 */
internal fun contentNegotiationConfig(): ContentNegotiation.Config.() -> Unit = {
    json(libraryJson)
}
