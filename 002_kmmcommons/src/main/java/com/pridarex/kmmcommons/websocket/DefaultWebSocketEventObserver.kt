/*
 * Turns each listener callback into the matching WebSocketEvent and pushes it into one shared
 * flow, which collectors read in the order the callbacks run.
 */
package com.pridarex.kmmcommons.websocket

import kotlinx.coroutines.flow.MutableSharedFlow

class DefaultWebSocketEventObserver : WebSocketListener() {

    /**
     * SharedFlow that receives the WebSocket events.
     */
    val eventsFlow: MutableSharedFlow<WebSocketEvent> =
        MutableSharedFlow(extraBufferCapacity = EVENTS_BUFFER_SIZE)

    override fun onConnecting() {
        // tryEmit never suspends. Only current collectors receive an event, and an event that
        // finds all 100 buffer slots full is dropped.
        eventsFlow.tryEmit(WebSocketEvent.Connecting)
    }

    override fun onOpen() {
        eventsFlow.tryEmit(WebSocketEvent.Connected)
    }

    override fun onMessage(message: String) {
        eventsFlow.tryEmit(WebSocketEvent.Message(message))
    }

    override fun onClosing(code: Int, reason: String) {
        eventsFlow.tryEmit(WebSocketEvent.Closing(code, reason))
    }

    override fun onClose(code: Int, reason: String) {
        eventsFlow.tryEmit(WebSocketEvent.Closed(code, reason))
    }

    override fun onError(error: Throwable) {
        eventsFlow.tryEmit(WebSocketEvent.Error(error))
    }
}
