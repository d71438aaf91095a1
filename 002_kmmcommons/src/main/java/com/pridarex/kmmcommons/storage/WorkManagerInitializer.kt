/*
 * At app startup it opens the key-value storage in a file named after the package, with no
 * prerequisite initializers.
 */
package com.pridarex.kmmcommons.storage

import android.content.Context
import androidx.startup.Initializer

class WorkManagerInitializer : Initializer<Int> {
    override fun create(context: Context): Int {
        KeyValueStorage.configure(context, context.applicationContext.packageName)
        return 0
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
