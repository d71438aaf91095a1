/*
 * Lists logger levels for HttpConfig.loggerLevel, which defaults to DEBUG.
 */
package com.pridarex.kmmcommons.network

enum class LoggerLevel {
  DEBUG,
  VERBOSE,
  ERROR
}
