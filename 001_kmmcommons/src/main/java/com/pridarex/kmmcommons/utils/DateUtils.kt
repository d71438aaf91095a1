package com.pridarex.kmmcommons.utils

/**
 * Date utility for formatting and comparing date strings.
 */
class DateUtils {

    /**
     * Formats a date string to the desired pattern.
     *
     * @param dateString The date string to format
     * @param pattern The target pattern
     * @param locale The locale for formatting (defaults to "en_US")
     */
    fun format(dateString: String, pattern: String, locale: String = "en_US"): String? {
        TODO("Not yet implemented")
    }

    /**
     * Checks if the given date is before today.
     */
    fun isBeforeToday(dateString: String): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * Checks if the given date is after today.
     */
    fun isAfterToday(dateString: String): Boolean {
        TODO("Not yet implemented")
    }
}
