/*
 * Mutable settings filled by buildHttpClient's DSL block and passed to AppHttpClient.
 */
package com.pridarex.kmmcommons.network

class HttpConfig {
    var baseUrl: String? = null
    var headers: Map<String, String>? = null
    var enableLogs: Boolean = false
}
