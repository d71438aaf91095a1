package com.pridarex.kmmcommons.websocket

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Connects to a WebSocket server through OkHttp and forwards its events
 * to a WebSocketListener.
 * @see com.pridarex.kmmcommons.websocket.WebSocketListener
 */
class WebSocketClient {

    private var webSocket: okhttp3.WebSocket? = null

    /**
     * The connect function is used to connect to the WebSocket server.
     * It takes a WSRequest object and a WebSocketListener object as
     * parameters.
     * @param request The request parameter.
     * @param listener The listener parameter.
     * @see okhttp3.WebSocket.Factory.newWebSocket
     * @see okhttp3.WebSocketListener
     * @see okhttp3.Request
     * */
    fun connect(request: WSRequest, listener: WebSocketListener) {
        // A socket from an earlier connect is closed, not left open.
        close()
        // Reported before OkHttp is touched, so Connecting always comes before any other event for
        // this connection.
        listener.onConnecting()

        val okHttpRequest = Request.Builder()
            .url(request.url)
            .apply {
                // addHeader appends rather than replaces, so these sit alongside any headers
                // OkHttp adds itself.
                request.headers
                    .forEach { (key, value) ->
                        addHeader(key, value)
                    }
            }
            .build()

        // A new OkHttpClient is built on every connect.
        val client = OkHttpClient().newBuilder()
            .build()
        // Connects asynchronously. The callbacks below run on OkHttp threads, not the caller's, and
        // report to this connect's listener.
        webSocket = client.newWebSocket(
            okHttpRequest,
            object : okhttp3.WebSocketListener() {
                override fun onOpen(webSocket: okhttp3.WebSocket, response: Response) {
                    listener.onOpen()
                }

                // OkHttp reports no further callbacks for this socket after a failure.
                override fun onFailure(webSocket: okhttp3.WebSocket, t: Throwable,
                                       response: Response?) {
                    listener.onError(t)
                }

                override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
                    listener.onMessage(text)
                }

                override fun onClosing(webSocket: okhttp3.WebSocket, code: Int,
                                       reason: String) {
                    listener.onClosing(code, reason)
                }

                override fun onClosed(webSocket: okhttp3.WebSocket, code: Int,
                                      reason: String) {
                    listener.onClose(code, reason)
                }
            }
        )
    }

    /**
     * The send function is used to send a message to the WebSocket
     * server.
     * It takes a String message as a parameter.
     * @param message The message to send to the WebSocket server.
     * @see okhttp3.WebSocket.Factory.newWebSocket
     * @see okhttp3.WebSocketListener
     * @see okhttp3.Request
     * */
    fun send(message: String) {
        // With no open socket this does nothing, and OkHttp's false result for an unqueued message
        // is ignored.
        webSocket?.send(message)
    }

    /**
     * The close function is used to close the WebSocket connection.
     * @see okhttp3.WebSocket.Factory.newWebSocket
     * @see okhttp3.WebSocketListener
     * @see okhttp3.Request
     * */
    fun close() {
        // Code 1000 is the normal-closure status from RFC 6455.
        webSocket?.close(1000, "Normal closing.")
        // The socket keeps its listener, so Closing and Closed still arrive after this.
        webSocket = null
    }

}
