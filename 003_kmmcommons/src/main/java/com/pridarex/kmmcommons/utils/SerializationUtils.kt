/*
 * Converts values to and from JSON with kotlinx Json, choosing the serializer from the reified
 * call-site type.
 */
package com.pridarex.kmmcommons.utils

import com.pridarex.kmmcommons.logging.error
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

inline fun <reified T> T.toJson(): String? {
    return Json.encodeToString(serializer<T>(), this)
}

inline fun <reified T> String.toModel(): T? {
    try {
        return Json.decodeFromString(serializer<T>(), this)
    }catch (ex: Exception) {
        this.error("Failed to serialize object", ex)
        return null
    }
}
