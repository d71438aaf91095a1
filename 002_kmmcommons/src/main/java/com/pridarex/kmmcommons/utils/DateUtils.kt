package com.pridarex.kmmcommons.utils

import java.util.Locale
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

class DateUtils {

    /**
     * Format dateString to the given pattern.
     * If receive an invalid dateTime will return null.
     *
     * @param dateString Date string to format
     * @param pattern Date format to use for the resulting string
     * @param locale Locale used for the formatting
     */
    fun format(
        dateString: String,
        pattern: String,
        locale: String = "en_US",
    ): String? {
        val localDateTime = dateString.parse()
            ?: return null

        val formatter = DateTimeFormatter.ofPattern(
            pattern,
            Locale.forLanguageTag(locale.replace('_', '-'))
        )
        return formatter.format(localDateTime)
    }

    /**
     * Parses dateString and compare with the LocalDateTime.now()
     * If receive an invalid dateTime will return false.
     */
    fun isBeforeToday(dateString: String): Boolean {
        val dateTime = dateString.parse()
            ?: return false
        // Compared with the current moment rather than midnight, so an earlier time today counts
        // as before.
        val now = LocalDateTime.now()
        return dateTime.isBefore(now)
    }

    /**
     * Parses dateString and compare with the LocalDateTime.now()
     * If receive an invalid dateTime will return false.
     */
    fun isAfterToday(dateString: String): Boolean {
        val dateTime = dateString.parse()
            ?: return false
        val now = LocalDateTime.now()
        // A time equal to now gives false here and in isBeforeToday.
        return dateTime.isAfter(now)
    }
}
