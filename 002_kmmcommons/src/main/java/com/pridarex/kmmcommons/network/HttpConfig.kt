package com.pridarex.kmmcommons.network

/**
 * Defines a configuration class for applying default settings to KtorClient
 *
 */
class HttpConfig {
  var baseUrl: String? = null
  var headers: Map<String, String> = mapOf()
  var httpLogLevel = HttpLogLevel.NONE
  var loggerLevel = LoggerLevel.DEBUG
  /**
   * All three timeouts are in milliseconds and default to 60 seconds.
   */
  var requestTimeoutMillis = 60000L
  var connectTimeoutMillis = 60000L
  var socketTimeoutMillis = 60000L
  var enableCaching = false
  var cachePluginConfig = CachePluginConfig()
  var authConfig = AuthConfig()
}
