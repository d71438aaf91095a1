@file:JvmName("AndroidDateUtils")

package com.pridarex.kmmcommons.utils

import com.pridarex.kmmcommons.logging.debug
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Parses the string into a LocalDateTime object, using the pattern detected for it.
 * In case of parsing error, it will return null.
 */
internal fun String.parse(): LocalDateTime? {
    return try {
        // The pattern is chosen from this string itself.
        val formatter = DateTimeFormatter.ofPattern(this.datePattern())
        LocalDateTime.parse(this, formatter)
    } catch (error: Throwable) {
        debug(this, "Failed to parse dateString: $this")
        null
    }
}
