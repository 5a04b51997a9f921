/*
 * Checks the settings store made by PreferenceFacade.factory. Values written through one store are
 * read back by a fresh one, and a key written twice leaves a single row in the Settings table.
 * Rows in a legacy tray.db are imported only when they belong to the SDK's module. Also checks
 * that reading stored events while excluding ids already being sent returns only the others.
 */
package com.dranetec.sdk

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.dranetec.sdk.prefs.PreferenceFacade
import com.dranetec.sdk.utils.ApplicationScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The settings store: one Settings table, upsert by key, and the legacy tray.db migration. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun valuesSurviveARestartAndAKeyIsUpdatedInPlace() {
        val store = PreferenceFacade.factory.create(app)
        store.putString("publishable_key", "pk_one")
        // Writing the same key twice must update the row in place; the row count below checks that
        // only one row exists for the key.
        store.putString("publishable_key", "pk_two")
        store.putLong("last_sync_time", 1_700_000_000_000L)
        store.putBoolean("is_tracking_on", true)

        // A second store made by the factory has to read the values back from the database, as it
        // would after a restart.
        val afterRestart = PreferenceFacade.factory.create(app)
        assertEquals("pk_two", afterRestart.getString("publishable_key", null))
        assertEquals(1_700_000_000_000L, afterRestart.getLong("last_sync_time", 0L))
        assertEquals(true, afterRestart.getBoolean("is_tracking_on", false))
        // The file is opened read-only, so the check can't change what it counts.
        val db = SQLiteDatabase.openDatabase(app.getDatabasePath("dranetec-settings.db").path, null, SQLiteDatabase.OPEN_READONLY)
        assertEquals(1L, DatabaseUtils.queryNumEntries(db, "Settings", "KEY = ?", arrayOf("publishable_key")))
        db.close()
    }

    @Test
    fun theSdksRowsOfTheLegacyTrayDatabaseAreMigrated() {
        // mkdirs creates the databases directory first, because openOrCreateDatabase won't create
        // missing parent directories.
        val tray = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("tray.db").apply { parentFile!!.mkdirs() }, null)
        tray.execSQL("CREATE TABLE TrayPreferences (_id INTEGER PRIMARY KEY, KEY TEXT NOT NULL, VALUE TEXT, MODULE TEXT, CREATED INT, UPDATED INT, MIGRATED_KEY TEXT, UNIQUE (MODULE, KEY))")
        // One row belongs to the SDK's module and one to the app's module; only the first is
        // expected to be imported.
        for ((key, module) in listOf("device_id" to "com.dranetec.core.sdk", "theme" to "com.example.app")) {
            tray.insert("TrayPreferences", null, ContentValues().apply {
                put("KEY", key); put("VALUE", "$key-value"); put("MODULE", module); put("CREATED", 1); put("UPDATED", 1)
            })
        }
        tray.close()

        val store = PreferenceFacade.factory.create(app)
        assertEquals("device_id-value", store.getString("device_id", null))
        // The row from the app's module is not imported, so reading theme falls back to null.
        assertNull(store.getString("theme", null))
    }

    @Test
    fun aReadOfStoredEventsLeavesOutTheIdsBeingSent() {
        TestSdk.bringUp()
        val scope = ApplicationScope.INSTANCE
        scope.dbHelper.addEvents(List(3) { scope.eventFactory.getHealthEvent("status.update", "battery.low") })

        // The second element of the pair lists what was read. The first read takes 2 of the 3
        // events.
        val sending = scope.dbHelper.getEvents(2, emptyList()).second
        // Passing those two ids as exclusions leaves just the third event for the second read.
        val rest = scope.dbHelper.getEvents(2, sending).second
        assertEquals(1, rest.size)
        assertFalse(rest.single() in sending)
    }
}
