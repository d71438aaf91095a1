@file:JvmName("WebSocketListenerKt")

package com.pridarex.kmmcommons.websocket

/**
 * Extra buffer capacity of the events flow.
 */
internal const val EVENTS_BUFFER_SIZE = 100
