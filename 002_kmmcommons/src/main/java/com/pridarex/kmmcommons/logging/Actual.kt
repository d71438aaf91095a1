/*
 * Android actuals install Napier's debug logger and tag logs by class name.
 */
package com.pridarex.kmmcommons.logging

import io.github.aakira.napier.DebugAntilog
import io.github.aakira.napier.Napier

actual fun initLogger() {
    Napier.base(DebugAntilog())
}

actual fun Any.tag(): String =
    this.javaClass.name
