/*
 * Declares the platform tag and logger-setup hooks, and wraps Napier's debug, warn, info and error
 * calls so each message carries the receiver's tag().
 */
package com.pridarex.kmmcommons.logging

import io.github.aakira.napier.Napier

expect fun Any.tag(): String

expect fun initLogger()

fun Any.debug(message: String) {
    Napier.d(message, null, tag())
}

fun Any.warn(message: String) {
    Napier.w(message, null, tag())
}

fun Any.info(message: String) {
    Napier.i(message, null, tag())
}

fun Any.error(message: String, throwable: Throwable?) {
    Napier.e(message, throwable, tag())
}
