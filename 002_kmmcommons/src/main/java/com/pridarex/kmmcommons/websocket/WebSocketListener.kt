/*
 * Gives a callback for each connection event. Each one does nothing by default, so subclasses
 * override only what they need, and the constant sets the observer's flow buffer.
 */
@file:JvmName("WebSocketListenerKt")

package com.pridarex.kmmcommons.websocket

abstract class WebSocketListener {
    open fun onConnecting() {}

    open fun onOpen() {}

    open fun onMessage(message: String) {}

    open fun onClosing(code: Int, reason: String) {}

    open fun onClose(code: Int, reason: String) {}

    open fun onError(error: Throwable) {}
}

/**
 * Extra buffer capacity of the events flow.
 */
internal const val EVENTS_BUFFER_SIZE = 100
