/*
 * JVM logging hooks: tags use the receiver's class name, and initLogger installs DebugAntilog.
 */
package com.pridarex.kmmcommons.logging

import io.github.aakira.napier.DebugAntilog
import io.github.aakira.napier.Napier

actual fun Any.tag(): String = this::class.java.name

actual fun initLogger() {
    Napier.base(DebugAntilog())
}
