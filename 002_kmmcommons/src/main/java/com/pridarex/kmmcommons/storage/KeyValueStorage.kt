/*
 * Keeps typed key-value pairs in one process-wide SharedPreferences file that configure must open
 * before any other call. On its first configure for a given file, it copies the default-named
 * file's entries into that file, empties the old file and records a flag so the copy is not
 * repeated. Writes go through commit, which applies or commits according to one shared flag.
 */
package com.pridarex.kmmcommons.storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.atomic.AtomicBoolean

class KeyValueStorage {

    companion object {
        /**
         * Reading this before configure has run throws UninitializedPropertyAccessException.
         */
        private lateinit var sharedPreferences: SharedPreferences
        private const val defaultPreferenceName = "com.pridarex.kmmcommons.storage"
        /**
         * The flag lives in the configured file, so migration runs once for each file name
         * configured.
         */
        private const val migrationFlagKey = "$defaultPreferenceName::isMigrated"

        /**
         * While false, commit uses asynchronous apply().
         */
        private val commitEditorSynchronously = AtomicBoolean(false)

        private fun isMigrated(): Boolean {
            return get(migrationFlagKey, false)
        }

        private fun setMigrated(value: Boolean) {
            save(migrationFlagKey, value)
        }

        fun configure(
            context: Context,
            preferenceName: String = defaultPreferenceName,
            preferenceMode: Int = Context.MODE_PRIVATE,
        ) {
            // This must be assigned before migration, because isMigrated and save both read it.
            sharedPreferences =
                context.getSharedPreferences(preferenceName, preferenceMode)
            doMigrationIfNeeded(context, preferenceMode)
        }

        fun clear() {
            with(sharedPreferences.edit()) {
                clear()
                commit(this)
            }
        }

        @SuppressLint("ApplySharedPref")
        private fun commit(editor: SharedPreferences.Editor): Unit =
            if (!commitEditorSynchronously.get()) editor.apply() else run { editor.commit(); Unit }

        /**
         * The runtime type of defaultValue picks the getter: get("count", 0) reads with getInt,
         * and any type other than Int, Boolean, Long or Float is read as a String.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> get(key: String, defaultValue: T): T {
            val mapValue: (String) -> T = { storedKey ->
                when (defaultValue) {
                    is Int -> sharedPreferences.getInt(storedKey, defaultValue)
                    is Boolean -> sharedPreferences.getBoolean(storedKey, defaultValue)
                    is Long -> sharedPreferences.getLong(storedKey, defaultValue)
                    is Float -> sharedPreferences.getFloat(storedKey, defaultValue)
                    else -> sharedPreferences.getString(storedKey, defaultValue.toString())
                } as T
            }

            // An absent key returns defaultValue itself and does not read the file.
            return if (!sharedPreferences.contains(key)) defaultValue else mapValue(key)
        }

        /**
         * Any type other than Int, Boolean, Long or Float is stored as its toString(), so a Double
         * 1.5 becomes the String "1.5".
         */
        fun <T> save(key: String, value: T) {
            sharedPreferences.edit().apply {
                when (value) {
                    is Int -> putInt(key, value)
                    is Boolean -> putBoolean(key, value)
                    is Long -> putLong(key, value)
                    is Float -> putFloat(key, value)
                    else -> putString(key, value.toString())
                }
            }.let { commit(it) }
        }

        /**
         * Unlike save and clear, this always commits synchronously and returns whether the write
         * succeeded.
         */
        @SuppressLint("ApplySharedPref")
        fun remove(key: String): Boolean =
            sharedPreferences.edit().remove(key).commit()

        private fun doMigrationIfNeeded(context: Context, preferenceMode: Int) {

            if (isMigrated()) return

            migrateSharedPreferences(context, preferenceMode)

            // The flag is set only after the copy, so an interrupted migration runs again on the
            // next configure.
            setMigrated(true)
        }

        private fun migrateSharedPreferences(context: Context, preferenceMode: Int) {
            with(context.getSharedPreferences(defaultPreferenceName, preferenceMode)) {
                // Configured with the default name, the old file is the new one: nothing to move.
                if (this === sharedPreferences) return

                all.forEach {
                    // Each entry goes through save, so its type decides how it is stored.
                    save(it.key, it.value)
                }

                // Empty the old preference file once its entries are copied
                commit(edit().clear())
            }
        }
    }
}
