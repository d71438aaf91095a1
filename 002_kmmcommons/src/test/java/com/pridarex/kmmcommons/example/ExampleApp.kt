/*
 * Walks through the library from an app's side in one test: it seeds key-value storage through the
 * startup initializer, makes a typed GET against a local mock server, then drives a WebSocket
 * round trip. The mock server answers requests in queue order. The GET is the first request and
 * the socket upgrade the second, so the JSON response must be enqueued before the upgrade. The
 * event collector runs in its own coroutine and ends the test by cancelling itself once the socket
 * reports Closed or Error.
 */
package com.pridarex.kmmcommons.example

import androidx.startup.AppInitializer
import com.pridarex.kmmcommons.network.CallParam
import com.pridarex.kmmcommons.network.ResponseResult
import com.pridarex.kmmcommons.network.buildHttpClient
import com.pridarex.kmmcommons.storage.KeyValueStorage
import com.pridarex.kmmcommons.storage.WorkManagerInitializer
import com.pridarex.kmmcommons.websocket.WebSocket
import com.pridarex.kmmcommons.websocket.WebSocketEvent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@Serializable
data class Greeting(val text: String)

/**
 * An app's use of the library, run under Robolectric against a local MockWebServer that stands in
 * for the app's API and WebSocket server: mvn -B clean test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Running WorkManagerInitializer is what configures KeyValueStorage here;
        // KeyValueStorageTest shows it then writes to the preferences file named after the
        // package, so save and get below depend on this line running first.
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
        KeyValueStorage.save("user", "Ada")
        println("storage: user = ${KeyValueStorage.get("user", "")}")

        val server = MockWebServer()
        server.enqueue(
            MockResponse().setHeader("Content-Type", "application/json").setBody("""{"text":"Hello, Ada"}""")
        )
        // The listener echoes each text frame back with a prefix, and answers the client's close
        // frame so the close handshake finishes and a Closed event can follow.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : okhttp3.WebSocketListener() {
            override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
                webSocket.send("echo: $text")
            }

            override fun onClosing(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
            }
        }))
        server.start()

        // url("") ends with a slash, and trimEnd('/') removes it so that joining with "/greeting"
        // yields a single slash.
        val client = buildHttpClient { baseUrl = server.url("").toString().trimEnd('/') }
        when (val result = client.get<Greeting>("/greeting", CallParam("name", "Ada"))) {
            is ResponseResult.Success -> println("GET /greeting: ${result.data.text}")
            is ResponseResult.Error -> println("GET /greeting failed: ${result.error}")
        }

        val socket = WebSocket(server.url("/chat").toString())
        // UNDISPATCHED starts collecting at once, so the collector is already subscribed when
        // connect() below emits its first events. The when-block sends "hi" once connected and
        // disconnects after the first reply.
        val events = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
            socket.events.collect { event ->
                println("websocket: ${(event as? WebSocketEvent.Message)?.message ?: event::class.simpleName}")
                when (event) {
                    is WebSocketEvent.Connected -> socket.send("hi")
                    is WebSocketEvent.Message -> socket.disconnect()
                    is WebSocketEvent.Closed, is WebSocketEvent.Error -> cancel()
                    else -> {}
                }
            }
        }
        socket.connect()
        // The 10 second timeout fails the test instead of hanging if the socket never reaches
        // Closed or Error.
        withTimeout(10_000) { events.join() }
        server.shutdown()
    }
}
