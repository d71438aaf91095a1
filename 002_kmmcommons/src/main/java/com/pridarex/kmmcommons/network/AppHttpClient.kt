/*
 * Wraps a lazily built Ktor HttpClient in suspend helpers for GET, POST, PATCH, PUT, DELETE and
 * multipart upload, each of which appends a path to the configured base URL. Every helper sends
 * its request, hands the response to process, and wraps the decoded value or the thrown error in a
 * ResponseResult. Because of this, callers branch on the result instead of catching exceptions.
 * The helpers are inline with a reified T so that body() can decode into the caller's own type.
 */
package com.pridarex.kmmcommons.network

import com.pridarex.kmmcommons.logging.error
import com.pridarex.kmmcommons.logging.initLogger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

class AppHttpClient(internal val config: HttpConfig) {

    /**
     * Built on first use and configured by AppHttpClientInstaller, so constructing this class opens
     * no connection; initLogger runs once, right after the client is created.
     */
    val client: HttpClient by lazy {
        httpClient {
            AppHttpClientInstaller(this@AppHttpClient).invoke(this)
        }.also {
            initLogger()
        }
    }

    /**
     * Read in the constructor, so a missing baseUrl fails at construction rather than on the first
     * request. Joining is plain concatenation: a baseUrl ending in "/api" and a path "/users" give
     * ".../api/users", and a missing or doubled slash is left as it is.
     */
    val baseUrl: String = config.baseUrl ?: throw IllegalArgumentException("BaseUrl must not be null!")

    /**
     * Each CallParam becomes a URL query parameter and each map entry a request header. Because
     * the vararg comes before headers, headers can only be passed by name.
     */
    suspend inline fun <reified T : Any> get(
        path: String,
        vararg params: CallParam,
        headers: Map<String, String> = emptyMap()
    ): ResponseResult<T> {
        return try {
            val response = client.get(baseUrl + path) {
                params.forEach {
                    parameter(it.key, it.value)
                }
                headers.forEach {
                    header(it.key, it.value)
                }
            }
            // A non-2xx status throws inside process and ends up in the catch below, so failures
            // always come back as an error result rather than an exception; cancellation is
            // rethrown.
            ResponseResult.success(process<T>(response))
        } catch (e: Throwable) {
            // Cancellation has to propagate so the calling coroutine actually stops; turning it
            // into an error result would let a cancelled job carry on as if the call had merely
            // failed.
            if (e is CancellationException) throw e
            // Logs the failure with its throwable before returning it as an error result.
            error("Error Calling network", e)
            ResponseResult.error(e)
        }
    }

    /**
     * The body is sent with a JSON content type. Any map headers are added after it, so a
     * Content-Type entry in the map is appended as a second value rather than replacing it.
     */
    suspend inline fun <reified T : Any> post(
        path: String,
        body: Any,
        headers: Map<String, String> = emptyMap()
    ): ResponseResult<T> {
        return try {
            val response = client.post(baseUrl + path) {
                contentType(ContentType.Application.Json)
                headers.forEach {
                    header(it.key, it.value)
                }
                setBody(body)
            }
            ResponseResult.success(process<T>(response))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // Unlike get and delete, post returns failures here without logging them.
            ResponseResult.error(e)
        }
    }

    /**
     * Follows the same flow as post, using the PATCH method.
     */
    suspend inline fun <reified T : Any> patch(
        path: String,
        body: Any,
        headers: Map<String, String> = emptyMap()
    ): ResponseResult<T> {
        return try {
            val response = client.patch(baseUrl + path) {
                contentType(ContentType.Application.Json)
                headers.forEach {
                    header(it.key, it.value)
                }
                setBody(body)
            }
            ResponseResult.success(process<T>(response))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            ResponseResult.error(e)
        }
    }

    /**
     * Follows the same flow as post, using the PUT method.
     */
    suspend inline fun <reified T : Any> put(
        path: String,
        body: Any,
        headers: Map<String, String> = emptyMap()
    ): ResponseResult<T> {
        return try {
            val response = client.put(baseUrl + path) {
                contentType(ContentType.Application.Json)
                headers.forEach {
                    header(it.key, it.value)
                }
                setBody(body)
            }
            ResponseResult.success(process<T>(response))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            ResponseResult.error(e)
        }
    }

    /**
     * Handles query parameters and headers the same way as get, and also logs failures.
     */
    suspend inline fun <reified T : Any> delete(
        path: String,
        vararg params: CallParam,
        headers: Map<String, String> = emptyMap()
    ): ResponseResult<T> {
        return try {
            val response = client.delete(baseUrl + path) {
                params.forEach {
                    parameter(it.key, it.value)
                }
                headers.forEach {
                    header(it.key, it.value)
                }
            }
            ResponseResult.success(process<T>(response))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            error("Error Calling network", e)
            ResponseResult.error(e)
        }
    }

    /**
     * progressCallback must be noinline because it is captured inside the onUpload lambda rather
     * than called directly in this inlined body.
     */
    suspend inline fun <reified T : Any> upload(
        path: String,
        content: MultipartContent,
        headers: Map<String, String> = emptyMap(),
        noinline progressCallback: (Long, Long) -> Unit
    ): ResponseResult<T> {
        return try {
            val response = client.post(baseUrl + path) {
                headers.forEach {
                    header(it.key, it.value)
                }
                // The multipart content sets its own Content-Type with a boundary, so no JSON
                // content type is set here. The params come first, then the file part.
                setBody(MultiPartFormDataContent(formData(MultipartFormPart(content))))
                // Ktor may call this many times while the body streams, each time with the bytes
                // sent so far and the total length.
                onUpload { bytesSentTotal, contentLength ->
                    progressCallback(bytesSentTotal, contentLength)
                }
            }
            ResponseResult.success(process<T>(response))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            ResponseResult.error(e)
        }
    }

    // Decodes the body on a successful status, otherwise throws with the status code and response text.
    suspend inline fun <reified T> process(response: HttpResponse): T {
        // isSuccess covers statuses 200 to 299. For example, a 404 reads the body as text and
        // throws NetworkException(404, text), which the calling helper turns into an error result.
        return if (response.status.isSuccess()) {
            // Decodes into T using the client's installed converters. A decoding failure also
            // throws and ends up as an error result in the caller.
            response.body()
        } else {
            throw NetworkException(response.status.value, response.bodyAsText())
        }
    }

}
