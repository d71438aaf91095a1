/*
 * Shares one Json configuration between toJson, which encodes, and toModel, which decodes, logs
 * any failure and returns null.
 */
package com.pridarex.kmmcommons.utils

import com.pridarex.kmmcommons.logging.error
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@OptIn(ExperimentalSerializationApi::class)
val json = Json {
    isLenient = true
    prettyPrint = true
    // JSON fields with no matching property are skipped, so they do not fail decoding.
    ignoreUnknownKeys = true
    explicitNulls = true
}

inline fun <reified T> T.toJson(): String {
    return json.encodeToString(this)
}

inline fun <reified T> String.toModel(): T? {
    // A malformed or mismatched string is caught here and gives null rather than an exception.
    try {
        return json.decodeFromString(this)
    } catch (e: Exception) {
        error("Failed to serialize object", e)
    }
    return null
}
