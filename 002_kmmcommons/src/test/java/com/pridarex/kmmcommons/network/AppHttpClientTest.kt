/*
 * Exercises AppHttpClient against a MockWebServer that is started and shut down around each test,
 * covering each verb, query parameters, merged client and per-call headers, JSON decoding, error
 * mapping, multipart upload progress, log routing and bearer-token refresh. Each test enqueues
 * responses in the order the client will ask for them, then reads the recorded requests back with
 * takeRequest() in arrival order. Outcomes come back as ResponseResult values rather than thrown
 * exceptions; a missing base URL is the exception, and fails when the client is built.
 */
package com.pridarex.kmmcommons.network

import android.util.Log
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@Serializable
data class User(val id: Int, val name: String)

fun jsonResponse(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

@RunWith(RobolectricTestRunner::class)
class AppHttpClientTest {

    private val server = MockWebServer()
    /**
     * The role field is not declared in User, so every successful decode here also shows that
     * unknown keys are ignored rather than failing.
     */
    private val ada = """{"id":1,"name":"Ada","role":"admin"}"""

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.shutdown()

    /**
     * Points each client at this test's server, with trimEnd preventing a double slash before
     * paths like "/users". block runs afterwards, so a test can change any field, including
     * baseUrl.
     */
    private fun client(block: HttpConfig.() -> Unit = {}) = buildHttpClient {
        baseUrl = server.url("").toString().trimEnd('/')
        block()
    }

    @Test
    fun clientNeedsBaseUrl() {
        // An empty block leaves baseUrl unset, so construction itself throws
        // IllegalArgumentException rather than the first call failing.
        val error = assertThrows(IllegalArgumentException::class.java) { buildHttpClient { } }
        assertEquals("BaseUrl must not be null!", error.message)
    }

    @Test
    fun getSendsQueryAndHeadersAndDecodesBody() = runBlocking {
        server.enqueue(jsonResponse(ada))
        // Client-level headers from HttpConfig and per-call headers are both sent, and the
        // CallParam becomes the query string page=2.
        val result = client { headers = mapOf("X-App" to "kmm") }
            .get<User>("/users", CallParam("page", "2"), headers = mapOf("X-Call" to "1"))

        assertEquals(ResponseResult.Success(User(1, "Ada")), result)
        val request = server.takeRequest()
        assertEquals("/users?page=2", request.path)
        assertEquals("kmm", request.getHeader("X-App"))
        assertEquals("1", request.getHeader("X-Call"))
    }

    @Test
    fun postPutAndPatchSendJson() = runBlocking {
        val client = client()
        // Each entry maps the expected HTTP method to its call. The loop enqueues one response per
        // call, so the request taken afterwards always belongs to that call.
        val calls = mapOf<String, suspend () -> ResponseResult<User>>(
            "POST" to { client.post("/users", User(2, "Bo")) },
            "PUT" to { client.put("/users", User(2, "Bo")) },
            "PATCH" to { client.patch("/users", User(2, "Bo")) }
        )
        for ((method, call) in calls) {
            server.enqueue(jsonResponse(ada))
            assertEquals(ResponseResult.Success(User(1, "Ada")), call())
            val request = server.takeRequest()
            assertEquals(method, request.method)
            assertTrue(request.getHeader("Content-Type")!!.startsWith("application/json"))
            // The body is parsed as JSON instead of compared as text, so the serializer's field
            // order and spacing do not matter.
            assertEquals("Bo", Json.parseToJsonElement(request.body.readUtf8()).jsonObject["name"].toString().trim('"'))
        }
    }

    @Test
    fun deleteAndItsFailures() = runBlocking {
        val client = client()
        server.enqueue(jsonResponse(ada))
        assertEquals(ResponseResult.Success(User(1, "Ada")), client.delete<User>("/users/1", CallParam("hard", "true")))
        assertEquals("DELETE /users/1?hard=true", server.takeRequest().requestLine.substringBeforeLast(' '))

        // A non-2xx reply becomes ResponseResult.Error wrapping a NetworkException, whose code is
        // the status and whose message is the raw response body.
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
        val error = (client.delete<User>("/users/9") as ResponseResult.Error).error as NetworkException
        assertEquals(404, error.code)
        assertEquals("missing", error.message)

        // A server that is started and then shut down leaves an address with nothing listening, so
        // the connection failure must also come back as an Error rather than being thrown.
        val closed = MockWebServer().apply { start() }
        val address = closed.url("").toString()
        closed.shutdown()
        assertTrue(buildHttpClient { baseUrl = address }.delete<User>("users") is ResponseResult.Error)
    }

    @Test
    fun uploadSendsParamsAndFileWithProgress() = runBlocking {
        server.enqueue(jsonResponse(ada))
        val progress = mutableListOf<Pair<Long, Long>>()
        // The file part carries its own content type, and each extra param becomes a separate form
        // field that is written before the file part.
        val content = MultipartContent("file", "hello".toByteArray(), "text/plain", mapOf("title" to "greeting"))

        val result = client().upload<User>("/upload", content) { sent, total -> progress += sent to total }

        assertEquals(ResponseResult.Success(User(1, "Ada")), result)
        val body = server.takeRequest().body.readUtf8()
        assertTrue(body.indexOf("name=title") < body.indexOf("name=file"))
        assertTrue(body.contains("greeting"))
        assertTrue(body.contains("Content-Type: text/plain") && body.contains("hello"))
        // The progress callback reports bytes sent against the total. The last report must equal
        // the full encoded body length, which for this ASCII body equals body.length.
        val (sent, total) = progress.last()
        assertEquals(body.length.toLong(), total)
        assertEquals(total, sent)
    }

    @Test
    fun httpLogsReachNapierAtLoggerLevel() = runBlocking {
        server.enqueue(jsonResponse(ada))
        // HTTP log lines go to the "HTTP Client" tag at Android priority ERROR because loggerLevel
        // is ERROR.
        client { httpLogLevel = HttpLogLevel.HEADERS; loggerLevel = LoggerLevel.ERROR }.get<User>("/users")

        val logs = ShadowLog.getLogsForTag("HTTP Client")
        assertTrue(logs.any { it.type == Log.ERROR && it.msg.contains("/users") })
    }

    @Test
    fun bearerTokenIsRefreshedOnUnauthorized() = runBlocking {
        // The token lambdas read and write these locals, so the test can see what the client
        // stored after a refresh.
        var access = "old"
        var refresh = "r1"
        val client = client {
            authConfig.readAccessToken = { access }
            authConfig.readRefreshToken = { refresh }
            authConfig.storeAccessToken = { access = it }
            authConfig.storeRefreshToken = { refresh = it }
            authConfig.oAuthConfig.tokenEndpointUri = server.url("/token").toString()
            authConfig.oAuthConfig.clientId = "app"
        }
        // Three responses in order: a 401 with a Bearer challenge, the token endpoint's JSON, then
        // the body for the retried call.
        server.enqueue(MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Bearer"))
        server.enqueue(jsonResponse("""{"access_token":"new","refresh_token":"r2","token_type":"Bearer"}"""))
        server.enqueue(jsonResponse(ada))

        assertEquals(ResponseResult.Success(User(1, "Ada")), client.get<User>("/me"))
        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"))
        val token = server.takeRequest()
        assertEquals("POST /token", token.requestLine.substringBeforeLast(' '))
        // The refresh is a form-encoded POST carrying grant_type, client_id and the old refresh
        // token, in that order, and the retry then uses the new access token.
        assertEquals("grant_type=refresh_token&client_id=app&refresh_token=r1", token.body.readUtf8())
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        assertEquals("new" to "r2", access to refresh)
    }

    @Test
    fun refreshWithoutRefreshTokenStoresNothing() = runBlocking {
        var stored = false
        val client = client {
            authConfig.readAccessToken = { "old" }
            authConfig.storeAccessToken = { stored = true }
            authConfig.oAuthConfig.tokenEndpointUri = server.url("/token").toString()
        }
        server.enqueue(MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Bearer"))
        // The reply has no refresh_token. The new access token is still used for the retry, but
        // storeAccessToken is never called.
        server.enqueue(jsonResponse("""{"access_token":"new"}"""))
        server.enqueue(jsonResponse(ada))

        assertEquals(ResponseResult.Success(User(1, "Ada")), client.get<User>("/me"))
        server.takeRequest()
        server.takeRequest()
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        assertEquals(false, stored)
    }
}
