/*
 * Holds the URL and handshake headers for one connection, with no headers by default.
 */
package com.pridarex.kmmcommons.websocket

data class WSRequest(val url: String, val headers: Map<String, String> = emptyMap())
