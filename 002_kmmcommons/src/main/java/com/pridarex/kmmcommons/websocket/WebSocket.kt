package com.pridarex.kmmcommons.websocket

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * WebSocket is a class that represents a WebSocket connection. It is responsible for
 * establishing a connection
 * to a WebSocket server and managing the lifecycle of the connection.
 * @constructor Creates a new instance of the WebSocket class with the given URL and
 * optional headers.
 * @param url The URL of the WebSocket server to connect to.
 * @param headers A map of headers to include in the WebSocket handshake
 * request. Optional.
 */
class WebSocket(private val url: String, private val headers: Map<String, String> = emptyMap()) {

    /**
     * Each WebSocket owns its own client and listener, so instances never share connection state.
     */
    private val client = WebSocketClient()
    private val listener = DefaultWebSocketEventObserver()

    /**
     * The events property provides access to a SharedFlow of WebSocketEvents
     * emitted by the
     * WebSocketListener associated with this WebSocket.
     * @return A SharedFlow of WebSocketEvents.
     * @see com.pridarex.kmmcommons.websocket.DefaultWebSocketEventObserver
     */
    val events: MutableSharedFlow<WebSocketEvent> = listener.eventsFlow

    /**
     * The connect function establishes a connection to the WebSocket server.
     * @see com.pridarex.kmmcommons.websocket.WebSocketClient
     * @see com.pridarex.kmmcommons.websocket.WSRequest
     * @see com.pridarex.kmmcommons.websocket.WebSocketEvent
     */
    fun connect() {
        // Rebuilt on every connect from the constructor values.
        val request = WSRequest(url = url, headers = headers)
        client.connect(request, listener)
    }

    /**
     * The disconnect function closes the WebSocket connection.
     * @see com.pridarex.kmmcommons.websocket.WebSocketClient.close
     * @see com.pridarex.kmmcommons.websocket.WebSocketClient
     */
    fun disconnect() {
        // After this, send is a no-op until connect is called again.
        client.close()
    }

    /**
     * The send function sends a message to the WebSocket server.
     * @param message The message to send to the WebSocket server.
     * @see com.pridarex.kmmcommons.websocket.WebSocketClient.send
     * @see com.pridarex.kmmcommons.websocket.WebSocketClient
     */
    fun send(message: String) {
        client.send(message)
    }


}
