package com.pridarex.kmmcommons.network

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.Headers
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import kotlinx.datetime.Clock

internal fun Headers.cacheConfig(maxAge: Int): CacheConfig? {
  val cacheControlHeader = get(HttpHeaders.CacheControl) ?: return null
  val cacheControl = cacheControlHeader
    .split(",")
    .associate { header ->
      val keyValue = header.split("=")

      // Each directive becomes a lowercased key with an optional value, so "max-age=60" gives
      // "max-age" to "60" and "no-cache" maps to null. A repeated directive keeps its last value.
      keyValue[0].trim().lowercase() to keyValue.getOrNull(1)?.trim()
    }

  return CacheConfig(
    noCache = cacheControl.containsKey("no-cache"),
    noStore = cacheControl.containsKey("no-store"),
    onlyIfCached = cacheControl.containsKey("only-if-cached"),
    maxAge = cacheControl["max-age"]?.toInt() ?: maxAge,
    etag = get("etag").orEmpty()
  )
}

internal fun Headers.toMap(): Map<String, String> {
  // A header with several values keeps only its first.
  return entries()
    .filter { it.value.isNotEmpty() }
    .associate { it.key to it.value.first() }
}

internal fun HttpRequestBuilder.withNewExecutionContext(): HttpRequestBuilder {
  return HttpRequestBuilder().takeFrom(this)
}

internal fun CacheEntry.createHeaders(): Headers =
  HeadersBuilder().apply {
    headers.forEach { (key, value) ->
      append(key, value)
    }
  }.build()

private fun CacheEntry.isExpired(): Boolean {
  // maxAge is in seconds and requestTime in milliseconds, so maxAge 60 expires 60000 ms after
  // requestTime.
  return Clock.System.now().toEpochMilliseconds() > requestTime + (maxAge * 1000)
}

internal fun CacheEntry.shouldValidate(): Boolean {
  return noCache || isExpired()
}
