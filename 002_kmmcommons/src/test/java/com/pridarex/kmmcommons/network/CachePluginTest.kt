/*
 * Tests the client's caching layer with an in-memory map as its store: the three cachePluginConfig
 * lambdas find, store and delete CacheEntry values in entries, keyed by request path. Each test
 * either seeds entries directly with stored() or lets a real response fill it. It then checks the
 * decoded result, plus either server.requestCount or the recorded request headers, to tell a cache
 * hit from a network call.
 */
package com.pridarex.kmmcommons.network

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CachePluginTest {

    private val server = MockWebServer()
    private val entries = mutableMapOf<String, CacheEntry>()
    private val ada = User(1, "Ada")
    private val adaJson = """{"id":1,"name":"Ada"}"""

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.shutdown()

    /**
     * force maps to forceCache, which onlyIfCachedAndForceCacheNeverCallServer shows keeps the
     * client off the network.
     */
    private fun client(force: Boolean = false) = buildHttpClient {
        baseUrl = server.url("").toString().trimEnd('/')
        enableCaching = true
        cachePluginConfig.findCacheEntry = { entries[it] }
        cachePluginConfig.storeCacheEntry = { key, entry -> entries[key] = entry }
        cachePluginConfig.deleteCacheEntry = { entries.remove(it) }
        cachePluginConfig.forceCache = force
    }

    /**
     * Builds a 60 second entry for /users. The default requestTime of now makes it fresh, while
     * requestTime = 0 puts it far in the past, well beyond maxAge.
     */
    private fun stored(requestTime: Long = System.currentTimeMillis()) = CacheEntry(
        key = "/users", eTag = "v1", maxAge = 60, requestTime = requestTime, noCache = false,
        headers = mapOf("Content-Type" to "application/json"), content = adaJson
    )

    @Test
    fun freshEntryIsServedWithoutRequest() = runBlocking {
        val client = client()
        server.enqueue(jsonResponse(adaJson).setHeader("Cache-Control", "max-age=60").setHeader("ETag", "v1"))

        // The first get stores the entry with its ETag, and the second is answered from that
        // entry, which is why the server sees only one request.
        assertEquals(ResponseResult.Success(ada), client.get<User>("/users"))
        assertEquals("v1", entries.getValue("/users").eTag)
        assertEquals(ResponseResult.Success(ada), client.get<User>("/users"))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun expiredOrNoCacheEntryIsRevalidated() = runBlocking {
        val client = client()
        for (noCache in listOf(false, true)) {
            // Two rounds run: one with an expired entry, and one with a fresh entry that the
            // request's no-cache header forces to revalidate. In both, the client sends
            // If-None-Match with the stored ETag, turns the 304 into the cached body, and rewrites
            // the entry with the new max-age and a current requestTime.
            entries["/users"] = if (noCache) stored() else stored(requestTime = 0)
            server.enqueue(MockResponse().setResponseCode(304).setHeader("Cache-Control", "max-age=120"))
            val headers = if (noCache) mapOf("Cache-Control" to "no-cache") else emptyMap()

            assertEquals(ResponseResult.Success(ada), client.get<User>("/users", headers = headers))
            assertEquals("v1", server.takeRequest().getHeader("If-None-Match"))
            assertEquals(120, entries.getValue("/users").maxAge)
            assertTrue(entries.getValue("/users").requestTime > 0)
        }
    }

    @Test
    fun noStoreOrNoCacheControlIsNotKept() = runBlocking {
        val client = client()
        // One response says no-store and the other has no Cache-Control header at all; neither is
        // kept, so entries stays empty.
        server.enqueue(jsonResponse(adaJson).setHeader("Cache-Control", "no-store"))
        server.enqueue(jsonResponse(adaJson))

        assertEquals(ResponseResult.Success(ada), client.get<User>("/users"))
        assertEquals(ResponseResult.Success(ada), client.get<User>("/users"))
        assertTrue(entries.isEmpty())
    }

    @Test
    fun onlyIfCachedAndForceCacheNeverCallServer() = runBlocking {
        val onlyIfCached = mapOf("Cache-Control" to "only-if-cached")
        for (call in listOf<suspend () -> ResponseResult<User>>(
            { client().get("/users", headers = onlyIfCached) },
            { client(force = true).get("/users") }
        )) {
            entries.clear()
            // With nothing cached, both only-if-cached and forceCache yield a 504 NetworkException
            // without sending a request. Once a stale entry is seeded, both return it despite its
            // age.
            val error = (call() as ResponseResult.Error).error as NetworkException
            assertEquals(504, error.code)
            entries["/users"] = stored(requestTime = 0)
            assertEquals(ResponseResult.Success(ada), call())
        }
        assertEquals(0, server.requestCount)
    }

    @Test
    fun successfulWriteRemovesEntry() = runBlocking {
        val client = client()
        entries["/users"] = stored()
        // The POST fails with 500 and leaves the entry in place, while the successful DELETE to
        // the same path removes it.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(jsonResponse(adaJson))

        assertTrue(client.post<User>("/users", ada) is ResponseResult.Error)
        assertEquals(stored().key, entries["/users"]?.key)
        assertEquals(ResponseResult.Success(ada), client.delete<User>("/users"))
        assertNull(entries["/users"])
    }
}
