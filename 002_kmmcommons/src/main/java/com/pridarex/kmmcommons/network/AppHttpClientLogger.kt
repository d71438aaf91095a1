/*
 * Sends each Ktor log line to Napier under the tag "HTTP Client", at debug, verbose or error level
 * as the client's LoggerLevel setting selects.
 */
package com.pridarex.kmmcommons.network

import io.github.aakira.napier.Napier
import io.ktor.client.plugins.logging.Logger

internal class AppHttpClientLogger(private val appHttpClient: AppHttpClient) : Logger {
    override fun log(message: String) {
        val tag = "HTTP Client"
        // The level is read on every message.
        when (appHttpClient.config.loggerLevel) {
            LoggerLevel.DEBUG -> Napier.d(message, tag = tag)
            LoggerLevel.VERBOSE -> Napier.v(message, tag = tag)
            LoggerLevel.ERROR -> Napier.e(message, tag = tag)
        }
    }
}
