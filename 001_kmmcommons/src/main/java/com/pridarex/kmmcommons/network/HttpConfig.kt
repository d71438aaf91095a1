/*
 * Holds mutable HTTP settings, all defaulting to unset, empty or off.
 */
package com.pridarex.kmmcommons.network

class HttpConfig {
    /**
     * Stays null until assigned; there is no default base URL.
     */
    var baseUrl: String? = null
    var headers: Map<String, String> = emptyMap()
    var enableLogs: Boolean = false
}
