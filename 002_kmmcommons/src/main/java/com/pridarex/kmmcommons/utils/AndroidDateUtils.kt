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
        debug("Failed to parse dateString: $this")
        null
    }
}

/**
 * Gives the pattern of the string's own shape: an ISO-8601 local date-time with 'T' or a space
 * before the time, optional fractional seconds and an optional trailing Z. Any other shape throws.
 */
internal fun String.datePattern(): String {
    val match = Regex("""\d{4}-\d{2}-\d{2}([T ])\d{2}:\d{2}:\d{2}(?:\.(\d{1,9}))?(Z?)""")
        .matchEntire(this) ?: throw IllegalArgumentException("Unknown date-time shape: $this")
    val (separator, fraction, zone) = match.destructured
    return "yyyy-MM-dd" + (if (separator == "T") "'T'" else " ") + "HH:mm:ss" +
        (if (fraction.isEmpty()) "" else "." + "S".repeat(fraction.length)) +
        (if (zone.isEmpty()) "" else "'Z'")
}
