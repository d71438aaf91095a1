/*
 * Wraps a Ktor HttpClient built from an HttpConfig and offers typed get, post, patch and put calls
 * that prepend the configured base URL to a path. Each call sends the request and turns a
 * non-success status into a NetworkException. It decodes the body into the reified type and
 * returns a ResponseResult. Every throwable except coroutine cancellation becomes an error result
 * instead of propagating. The client is built lazily on first access, so logging and header
 * settings are read from the config at that point.
 */
package com.pridarex.kmmcommons.network

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import com.pridarex.kmmcommons.logging.initLogger
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException

class AppHttpClient(private val config: HttpConfig) {

    val baseUrl: String

    init {
        // Construction throws IllegalArgumentException when the config has no base URL, so the
        // elvis fallback below only satisfies the non-null type.
        require(config.baseUrl != null) { "BaseUrl must not be null!" }
        baseUrl = config.baseUrl ?: ""
    }

    /**
     * The lazy block runs once, on the first access to client, and every request method shares the
     * resulting instance.
     */
    val client: HttpClient by lazy {
        httpClient() {
            if (config.enableLogs)
                install(Logging) {
                    // HEADERS level logs request and response lines and headers but not bodies,
                    // and routes them to Napier's verbose level.
                    level = LogLevel.HEADERS
                    logger = object : Logger {
                        override fun log(message: String) {
                            Napier.v(tag = "HTTP Client", message = message)
                        }
                    }
                }
            install(ContentNegotiation) {
                // isLenient accepts relaxed JSON input, and ignoreUnknownKeys lets responses carry
                // fields the target type lacks without failing decoding.
                json(Json {
                    this.isLenient = true
                    this.ignoreUnknownKeys = true
                })
            }
            // Configured headers are sent with every request
            config.headers?.forEach {
                defaultRequest {
                    header(it.key, it.value)
                }
            }
        }.also {
            // Runs right after the client is built, so it runs once, on first use of client.
            initLogger()
        }
    }

    /**
     * Inline and reified so that body<T>() knows the concrete type at each call site, which is why
     * client and baseUrl are public members.
     */
    suspend inline fun <reified T : Any> get(
        path: String,
        params: Map<String, String> = mapOf()
    ): ResponseResult<T> = try {
        val response = client.get("$baseUrl$path") {
            // Each map entry becomes a query parameter, e.g. mapOf("page" to "2") on "/items"
            // requests baseUrl + "/items?page=2".
            params.forEach {
                this.parameter(it.key, it.value)
            }
        }

        if (!response.status.isSuccess()) {
            // A 404, for example, throws NetworkException(404, "Not Found"), which the catch below
            // returns as an error result.
            throw NetworkException(response.status.value, response.status.description)
        }

        ResponseResult.success(
            response.body<T>()
        )
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        // Every failure, including transport errors, bad status and decoding errors, is returned
        // as an error result; cancellation is rethrown.
        ResponseResult.error(e)
    }

    suspend inline fun <reified T : Any> post(path: String, body: Any?): ResponseResult<T> = try {
        val response = client.post {
            url("$baseUrl$path")
            contentType(ContentType.Application.Json)
            // A null body sends no payload, but the JSON content type is still set; a non-null
            // body is serialized through ContentNegotiation.
            body?.let {
                setBody(it)
            }
        }

        if (!response.status.isSuccess())
            throw NetworkException(response.status.value, response.status.description)

        ResponseResult.success(
            response.body<T>()
        )
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        ResponseResult.error(e)
    }

    suspend inline fun <reified T : Any> patch(path: String, body: Any?): ResponseResult<T> = try {
        val response = client.patch {
            url("$baseUrl$path")
            contentType(ContentType.Application.Json)
            body?.let {
                this.setBody(it)
            }
        }

        if (!response.status.isSuccess())
            throw NetworkException(response.status.value, response.status.description)

        ResponseResult.success(
            response.body<T>()
        )
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        ResponseResult.error(e)
    }

    suspend inline fun <reified T : Any> put(path: String, body: Any?): ResponseResult<T> = try {
        val response = client.put {
            url("$baseUrl$path")
            contentType(ContentType.Application.Json)
            body?.let {
                setBody(it)
            }
        }

        if (!response.status.isSuccess())
            throw NetworkException(response.status.value, response.status.description)

        ResponseResult.success(
            response.body<T>()
        )
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        ResponseResult.error(e)
    }

    /**
     * Unlike the request methods, this throws NetworkException for a non-success status instead of
     * wrapping it, so callers must catch it themselves.
     */
    suspend inline fun <reified T> HttpResponse.process(): T {
        return when (this.status.isSuccess()) {
            true -> this.body<T>()
            false -> throw NetworkException(this.status.value, this.status.description)
        }
    }
}
