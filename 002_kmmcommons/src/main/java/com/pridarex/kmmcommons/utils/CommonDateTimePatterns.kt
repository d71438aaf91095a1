package com.pridarex.kmmcommons.utils

/**
 * Collection of describing the date time pattern
 */
object CommonDateTimePatterns {
    const val yyyyMMdd = "yyyy-MM-dd"
    const val hhmma = "hh:mm a"
    const val EEEE = "EEEE"
    const val MMMMdd = "MMMM dd"
    /**
     * A single M prints the month unpadded, so March appears as 3.
     */
    const val EEEddMMyyyy = "EEE dd-M-yyyy"
}
