/*
 * Lists how much HTTP traffic to log; HttpConfig.httpLogLevel defaults to NONE.
 */
package com.pridarex.kmmcommons.network

enum class HttpLogLevel {
  NONE,
  HEADERS,
  BODY,
  ALL
}
