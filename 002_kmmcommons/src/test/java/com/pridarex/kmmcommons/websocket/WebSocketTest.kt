/*
 * Drives WebSocket against MockWebServer, recording every emitted WebSocketEvent in a blocking
 * queue so assertions can wait for events in order. Runs as a plain JUnit test without
 * Robolectric. The scope uses Dispatchers.Unconfined and is cancelled in stop() together with the
 * server shutdown, which ends each recorder's collector.
 */
package com.pridarex.kmmcommons.websocket

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WebSocketTest {

    private val server = MockWebServer()
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @After
    fun stop() {
        scope.cancel()
        server.shutdown()
    }

    /**
     * UNDISPATCHED starts collecting before this method returns, so a following connect() cannot
     * emit events before the queue is subscribed.
     */
    private fun WebSocket.recorded() = LinkedBlockingQueue<WebSocketEvent>().also { queue ->
        scope.launch(start = CoroutineStart.UNDISPATCHED) { events.collect { queue.put(it) } }
    }

    /**
     * Waits up to 10 seconds and then fails with a NullPointerException instead of hanging the
     * test.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(10, TimeUnit.SECONDS)!!

    @Test
    fun connectSendReceiveAndDisconnect() {
        val received = LinkedBlockingQueue<String>()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : okhttp3.WebSocketListener() {
            override fun onOpen(webSocket: okhttp3.WebSocket, response: Response) {
                webSocket.send("welcome")
            }

            override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
                received.put(text)
            }

            override fun onClosing(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
            }
        }))
        // Extra headers given to the constructor go out on the upgrade request, which is checked
        // below through X-Token.
        val socket = WebSocket(server.url("/ws").toString(), mapOf("X-Token" to "t1"))
        val events = socket.recorded()

        socket.connect()
        // The expected order is Connecting, then Connected, then the server's welcome message sent
        // from onOpen.
        assertEquals(WebSocketEvent.Connecting, events.next())
        assertEquals(WebSocketEvent.Connected, events.next())
        assertEquals("t1", server.takeRequest().getHeader("X-Token"))
        assertEquals(WebSocketEvent.Message("welcome"), events.next())
        socket.send("hello")
        assertEquals("hello", received.next())

        // disconnect closes with code 1000 and the reason "Normal closing.", reported first as
        // Closing and then as Closed once the server's onClosing echoes the close.
        socket.disconnect()
        assertEquals(WebSocketEvent.Closing(1000, "Normal closing."), events.next())
        assertEquals(WebSocketEvent.Closed(1000, "Normal closing."), events.next())
    }

    @Test
    fun connectToClosedPortEmitsError() {
        // Starting and then shutting down the server leaves a URL with nothing listening, so the
        // event after Connecting must be an Error.
        server.start()
        val url = server.url("/ws").toString()
        server.shutdown()
        val socket = WebSocket(url)
        val events = socket.recorded()

        socket.connect()
        assertEquals(WebSocketEvent.Connecting, events.next())
        assertTrue(events.next() is WebSocketEvent.Error)
    }
}
