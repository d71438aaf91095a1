/*
 * Lists the connection events the observer emits. The two objects carry no data, and the data
 * classes carry the callback's arguments.
 */
package com.pridarex.kmmcommons.websocket

sealed class WebSocketEvent {
    object Connecting : WebSocketEvent()
    object Connected : WebSocketEvent()
    data class Message(val message: String) : WebSocketEvent()
    data class Error(val error: Throwable) : WebSocketEvent()
    data class Closed(val code: Int, val reason: String) : WebSocketEvent()
    data class Closing(val code: Int, val reason: String) : WebSocketEvent()
}
