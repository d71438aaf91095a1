/*
 * Puts a response cache inside a Ktor HttpClient by intercepting HttpSend, with the storage
 * supplied as callbacks keyed by the request's encoded path and query. For HTTP and HTTPS GETs it
 * does one of three things: answers from the stored entry, revalidates that entry with
 * If-None-Match, or fetches and stores a fresh response. Successful POST, PUT, PATCH and DELETE
 * calls remove the entry for their key. The top-level helpers parse Cache-Control into
 * CacheConfig, flatten and rebuild headers, and decide whether an entry has expired. prepare
 * builds the instance that install then wires into the client.
 */
package com.pridarex.kmmcommons.network

import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import io.ktor.client.call.save
import io.ktor.client.plugins.HttpClientPlugin
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.client.request.headers
import io.ktor.client.statement.bodyAsText
import io.ktor.client.utils.EmptyContent
import io.ktor.http.Headers
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLProtocol
import io.ktor.http.isSuccess
import io.ktor.util.AttributeKey
import io.ktor.util.InternalAPI
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.ByteReadChannel
import kotlinx.datetime.Clock

/**
 * The storage callbacks take the path-and-query key. maxAge is handed to every header parse.
 * forceCache answers every GET from the cache alone.
 */
internal class CachePlugin(
    val findCacheEntry: suspend (url: String) -> CacheEntry?,
    val storeCacheEntry: suspend (url: String, cacheEntry: CacheEntry) -> Unit,
    val deleteCacheEntry: suspend (url: String) -> Unit,
    val maxAge: Int,
    val forceCache: Boolean
) {
    /**
     * Acts as the plugin factory: Ktor calls prepare with the user's config block, then install
     * with the resulting instance.
     */
    companion object Plugin : HttpClientPlugin<CachePluginConfig, CachePlugin> {
        override val key: AttributeKey<CachePlugin> = AttributeKey("cache-plugin")

        /**
         * Runs the block on a fresh CachePluginConfig and copies its three callbacks and two flags
         * into an immutable CachePlugin.
         */
        override fun prepare(block: CachePluginConfig.() -> Unit): CachePlugin {
            val config = CachePluginConfig().apply(block)

            return CachePlugin(
                findCacheEntry = config.findCacheEntry,
                storeCacheEntry = config.storeCacheEntry,
                deleteCacheEntry = config.deleteCacheEntry,
                maxAge = config.maxAge,
                forceCache = config.forceCache
            )
        }

        override fun install(plugin: CachePlugin, scope: HttpClient) {

            // Every request sent through this client passes here before reaching the network, and
            // execute forwards it further down the chain.
            scope.plugin(HttpSend).intercept { request ->

                val requestCopy = request.withNewExecutionContext()

                // Requests over other protocols skip the cache entirely, with no lookup and no
                // store.
                if (requestCopy.url.protocol != URLProtocol.HTTP
                    && requestCopy.url.protocol != URLProtocol.HTTPS
                ) return@intercept execute(requestCopy)

                // The key holds no scheme or host, so the same path and query on two hosts maps to
                // one entry.
                val url = requestCopy.url.build().encodedPathAndQuery

                // Looked up for every HTTP(S) method, because the modifying branch below also
                // needs it.
                val cachedItem = plugin.findCacheEntry(url)

                when (requestCopy.method) {
                    HttpMethod.Get -> {
                        // This is null when the request has no Cache-Control header, hence the
                        // safe calls below.
                        val cacheConfig = requestCopy.headers.build().cacheConfig(plugin.maxAge)

                        // only-if-cached and forceCache never touch the network. With nothing
                        // stored, they answer 504 with an empty body.
                        if (plugin.forceCache || cacheConfig?.onlyIfCached == true) {
                            // For example, with forceCache set and an empty store, the caller gets
                            // a 504 built locally.
                            return@intercept if (cachedItem == null) {
                                createHttpClientCall(
                                    client = scope,
                                    origin = requestCopy,
                                    statusCode = HttpStatusCode.GatewayTimeout,
                                    headers = Headers.Empty,
                                    body = ""
                                )
                            } else {
                                createHttpClientCall(
                                    client = scope,
                                    origin = requestCopy,
                                    statusCode = HttpStatusCode.OK,
                                    headers = createHeaders(cachedItem),
                                    body = cachedItem.content
                                )
                            }
                        } else {
                            if (cachedItem != null) {
                                // Revalidates when the stored entry was marked no-cache or is past
                                // maxAge, or when this request itself says no-cache.
                                return@intercept if (shouldValidate(cachedItem) ||
                                    cacheConfig?.noCache == true
                                ) {
                                    requestCopy.headers {
                                        set("If-None-Match", cachedItem.eTag)
                                    }

                                    // save buffers the response body, so bodyAsText below can read
                                    // it and the caller can still read it afterwards.
                                    val response = execute(requestCopy).save()

                                    val responseCacheConfig =
                                        response.response.headers.cacheConfig(plugin.maxAge)

                                    // A revalidation reply with no Cache-Control header, or with
                                    // no-store, drops the entry and is passed through unchanged.
                                    if (responseCacheConfig == null || responseCacheConfig.noStore) {
                                        plugin.deleteCacheEntry(url)
                                        response
                                    } else {
                                        // On 304 the stored body and eTag are kept, while maxAge,
                                        // requestTime and noCache are refreshed from the reply.
                                        if (response.response.status == HttpStatusCode.NotModified) {
                                            val updatedCacheEntry = cachedItem.copy(
                                                maxAge = responseCacheConfig.maxAge,
                                                requestTime = response.response.requestTime.timestamp,
                                                noCache = responseCacheConfig.noCache
                                            )

                                            plugin.storeCacheEntry(url, updatedCacheEntry)

                                            // The 304 is turned into a 200 carrying the stored
                                            // headers and body, so callers never see Not Modified.
                                            createHttpClientCall(
                                                client = scope,
                                                origin = requestCopy.withNewExecutionContext(),
                                                statusCode = HttpStatusCode.OK,
                                                headers = createHeaders(updatedCacheEntry),
                                                body = updatedCacheEntry.content
                                            )
                                        } else {
                                            // A non-304 success replaces the whole entry. A
                                            // failure status leaves the old entry in place and
                                            // returns the failure.
                                            if (response.response.status.isSuccess()) {
                                                plugin.storeCacheEntry(
                                                    url, CacheEntry(
                                                        key = url,
                                                        eTag = responseCacheConfig.eTag,
                                                        maxAge = responseCacheConfig.maxAge,
                                                        requestTime = response.response.requestTime.timestamp,
                                                        noCache = responseCacheConfig.noCache,
                                                        headers = response.response.headers.toMap(),
                                                        content = response.response.bodyAsText()
                                                    )
                                                )
                                            }
                                            response
                                        }
                                    }
                                } else {
                                    // The entry is fresh and nothing asks for revalidation, so the
                                    // answer is served without any network call.
                                    createHttpClientCall(
                                        client = scope,
                                        origin = requestCopy,
                                        statusCode = HttpStatusCode.OK,
                                        headers = createHeaders(cachedItem),
                                        body = cachedItem.content
                                    )
                                }
                            } else {
                                // No entry exists, so the request goes to the network. save again
                                // lets the body be read twice.
                                val response = execute(requestCopy).save()

                                val responseCacheConfig =
                                    response.response.headers.cacheConfig(plugin.maxAge)

                                // Called even though the lookup above found nothing for this key.
                                if (responseCacheConfig == null) {
                                    plugin.deleteCacheEntry(url)
                                } else {
                                    // Only successful replies without no-store are written.
                                    if (response.response.status.isSuccess() &&
                                        !responseCacheConfig.noStore
                                    ) {
                                        plugin.storeCacheEntry(
                                            url, CacheEntry(
                                                key = url,
                                                eTag = responseCacheConfig.eTag,
                                                maxAge = responseCacheConfig.maxAge,
                                                requestTime = response.response.requestTime.timestamp,
                                                noCache = responseCacheConfig.noCache,
                                                headers = response.response.headers.toMap(),
                                                content = response.response.bodyAsText()
                                            )
                                        )
                                    }
                                }
                                return@intercept response
                            }
                        }
                    }

                    // The response is not buffered here, because its body is never read.
                    HttpMethod.Post, HttpMethod.Put, HttpMethod.Patch, HttpMethod.Delete -> {
                        // A successful modifying request invalidates the cached entry for this path
                        val response = execute(requestCopy)

                        if (cachedItem != null && response.response.status.isSuccess()) {
                            plugin.deleteCacheEntry(url)
                        }

                        return@intercept response
                    }
                }

                // Every other method, such as HEAD or OPTIONS, is passed straight through.
                return@intercept execute(requestCopy)
            }
        }

        /**
         * Builds a finished call without touching the network. The request side reuses the
         * origin's URL, method, headers and attributes with an empty body, and the response side
         * stamps the current time and HTTP/1.1 on the given status, headers and text.
         */
        @OptIn(InternalAPI::class)
        private fun createHttpClientCall(
            client: HttpClient,
            origin: HttpRequestBuilder,
            statusCode: HttpStatusCode,
            headers: Headers,
            body: String
        ): HttpClientCall = HttpClientCall(
            client,
            HttpRequestData(
                url = origin.url.build(),
                method = origin.method,
                headers = origin.headers.build(),
                body = EmptyContent,
                executionContext = origin.executionContext,
                attributes = origin.attributes
            ),
            HttpResponseData(
                statusCode = statusCode,
                requestTime = GMTDate(),
                headers = headers,
                version = HttpProtocolVersion.HTTP_1_1,
                body = ByteReadChannel(body),
                callContext = origin.executionContext
            )
        )
    }
}

/**
 * Returns null when there is no Cache-Control header. Each comma-separated directive becomes a
 * lowercased name with an optional value, and a repeated directive keeps its last value. For
 * example, "max-age=60, No-Cache" gives noCache true and maxAge 60. Without max-age the passed
 * fallback is used, and a non-numeric max-age makes toInt throw. The eTag is empty when the
 * response has no etag header.
 */
internal fun Headers.cacheConfig(maxAge: Int): CacheConfig? {
    val cacheControlHeader = get(HttpHeaders.CacheControl) ?: return null
    val cacheControl = cacheControlHeader
        .split(",")
        .associate { header ->
            val keyValue = header.split("=")

            keyValue[0].trim().lowercase() to keyValue.getOrNull(1)?.trim()
        }

    return CacheConfig(
        noCache = cacheControl.containsKey("no-cache"),
        noStore = cacheControl.containsKey("no-store"),
        onlyIfCached = cacheControl.containsKey("only-if-cached"),
        maxAge = cacheControl["max-age"]?.toInt() ?: maxAge,
        eTag = get("etag").orEmpty()
    )
}

/**
 * Keeps only the first value of each header name and drops names with no values, so a repeated
 * header survives as a single value.
 */
internal fun Headers.toMap(): Map<String, String> {
    return entries()
        .filter { it.value.isNotEmpty() }
        .associate { it.key to it.value.first() }
}

/**
 * Builds a new HttpRequestBuilder and fills it from this one with takeFrom.
 */
internal fun HttpRequestBuilder.withNewExecutionContext(): HttpRequestBuilder {
    return HttpRequestBuilder().takeFrom(this)
}

/**
 * Rebuilds Headers from a stored entry, one value per name, for the calls made by
 * createHttpClientCall.
 */
internal fun createHeaders(entry: CacheEntry): Headers =
    HeadersBuilder().apply {
        entry.headers.forEach { (key, value) ->
            append(key, value)
        }
    }.build()

/**
 * requestTime is in epoch milliseconds and maxAge is in seconds. With requestTime 1_000_000 and
 * maxAge 60, the entry expires once the clock passes 1_060_000.
 */
private fun CacheEntry.isExpired(): Boolean {
    return Clock.System.now().toEpochMilliseconds() > requestTime + (maxAge * 1000)
}

/**
 * An entry stored with noCache is revalidated on every GET, even before it expires.
 */
internal fun shouldValidate(entry: CacheEntry): Boolean {
    return entry.noCache || entry.isExpired()
}
