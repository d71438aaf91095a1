/*
 * Checks KeyValueStorage on Robolectric's SharedPreferences: typed save and get with defaults,
 * remove and clear, moving entries out of the file named com.pridarex.kmmcommons.storage into a
 * newly configured file, and setup through the startup initializer. KeyValueStorage is one shared
 * object, so each test configures it first and writes go to whichever file was configured last.
 */
package com.pridarex.kmmcommons.storage

import android.content.Context
import androidx.startup.AppInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyValueStorageTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun savesReadsRemovesAndClears() {
        KeyValueStorage.configure(context, "settings")
        KeyValueStorage.save("int", 7)
        KeyValueStorage.save("bool", true)
        KeyValueStorage.save("long", 8L)
        KeyValueStorage.save("float", 1.5f)
        KeyValueStorage.save("text", "hi")

        assertEquals(7, KeyValueStorage.get<Int>("int", 0))
        assertEquals(true, KeyValueStorage.get("bool", false))
        assertEquals(8L, KeyValueStorage.get("long", 0L))
        assertEquals(1.5f, KeyValueStorage.get<Float>("float", 0f))
        assertEquals("hi", KeyValueStorage.get("text", ""))
        // A key that was never saved returns the default passed in.
        assertEquals("none", KeyValueStorage.get("absent", "none"))

        // remove returns true for a key that existed, and get then falls back to the default.
        assertTrue(KeyValueStorage.remove("int"))
        assertEquals(0, KeyValueStorage.get<Int>("int", 0))
        KeyValueStorage.clear()
        assertEquals("", KeyValueStorage.get("text", ""))
    }

    @Test
    fun migratesDefaultFileOnce() {
        val old = context.getSharedPreferences("com.pridarex.kmmcommons.storage", Context.MODE_PRIVATE)
        old.edit().putString("token", "abc").putInt("count", 3).commit()

        // Configuring a different file name copies the old file's entries into the new file and
        // empties the old file.
        KeyValueStorage.configure(context, "migrated")
        assertEquals("abc", KeyValueStorage.get("token", ""))
        assertEquals(3, KeyValueStorage.get<Int>("count", 0))
        assertTrue(old.all.isEmpty())

        // A value written to the old file afterwards is not copied by a second configure with the
        // same name, so token stays abc.
        old.edit().putString("token", "later").commit()
        KeyValueStorage.configure(context, "migrated")
        assertEquals("abc", KeyValueStorage.get("token", ""))
    }

    @Test
    fun keepsDefaultFileWhenConfiguredWithItsName() {
        context.getSharedPreferences("com.pridarex.kmmcommons.storage", Context.MODE_PRIVATE)
            .edit().putString("token", "abc").commit()

        // configure with no name reads the existing entry in place, so the default file keeps its
        // data.
        KeyValueStorage.configure(context)
        assertEquals("abc", KeyValueStorage.get("token", ""))
    }

    @Test
    fun initializerConfiguresPackageFile() {
        // After the initializer runs, values land in the preferences file named after the app's
        // package, and missing keys still return the default.
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
        KeyValueStorage.save("started", true)

        assertTrue(context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getBoolean("started", false))
        assertFalse(KeyValueStorage.get("missing", false))
    }
}
