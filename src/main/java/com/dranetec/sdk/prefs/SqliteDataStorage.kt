/*
 * Stores settings as text rows in a SQLite Settings table and exposes them as typed getters and
 * putters. Building the object opens the writable database through DatabaseHelper, which creates
 * the table on first run and then, from onOpen, copies rows from an older tray.db file. Every
 * typed put turns its value into text and goes through putString. Every typed get reads through
 * getString and parses the text back. Writes and deletes share one lock, while reads run without
 * it.
 */
package com.dranetec.sdk.prefs

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.dranetec.sdk.logging.DebugLog
import java.util.Date
import java.util.Locale

class SqliteDataStorage(context: Context) : PreferenceBackend {

    companion object {
        private const val TAG = "SqliteDataStorage"
        private const val DATABASE_NAME = "dranetec-settings.db"
        fun getDatabaseName() = DATABASE_NAME
    }

    /**
     * Schema version 2. onUpgrade only logs, so a version bump alters no table, while onDowngrade
     * empties Settings but keeps the table.
     */
    private class DatabaseHelper(private val context: Context):
        SQLiteOpenHelper(context, getDatabaseName(), null, 2) {

        private fun createTables(database: SQLiteDatabase) {
            database.execSQL("CREATE TABLE Settings ( _id INTEGER PRIMARY KEY, KEY TEXT NOT NULL, VALUE TEXT, MODULE TEXT, CREATED INT DEFAULT 0, UPDATED INT DEFAULT 0, MIGRATED_KEY TEXT, UNIQUE (MODULE, KEY));")
        }

        /**
         * Attaches the older database file as old and copies its rows for the fixed module into
         * Settings. Any SQLite, null or state error is logged and ignored, so a first run without
         * tray.db still opens with an empty table.
         */
        private fun migrateFromTrayPreferences(database: SQLiteDatabase) {
            try {
                database.execSQL("ATTACH database '" + context.getDatabasePath("tray.db") + "' as old")
                database.execSQL("INSERT INTO Settings SELECT _id, KEY, VALUE, MODULE, CREATED, UPDATED, MIGRATED_KEY FROM old.TrayPreferences WHERE MODULE = 'com.dranetec.core.sdk';")
            } catch (e: SQLiteException) {
                DebugLog.v(TAG, "No previous db versions found. Skipping migration")
            } catch (e: NullPointerException) {
                DebugLog.v(TAG, "No previous db versions found. Skipping migration")
            } catch (e: IllegalStateException) {
                DebugLog.v(TAG, "No previous db versions found. Skipping migration")
            }
        }

        /**
         * Set by onCreate, so onOpen migrates a new database outside onCreate's transaction, in
         * which ATTACH can't run.
         */
        private var created = false

        override fun onCreate(db: SQLiteDatabase) {
            DebugLog.v(TAG,"onCreate ${db.path}")
            createTables(db)
            created = true
        }

        override fun onOpen(db: SQLiteDatabase) {
            if (created) migrateFromTrayPreferences(db)
        }

        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.delete("Settings",null, null)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            DebugLog.v(TAG, "onUpgrade: from ${oldVersion}, to ${newVersion}")
        }
    }

    /**
     * Guards the count-then-write in putString and the delete in clearKeys; reads do not take it.
     */
    private val lock = Any()
    /**
     * Opening here runs onCreate and onOpen, so the table exists and any migration is done before
     * the first get or put.
     */
    private val database: SQLiteDatabase =
        DatabaseHelper(context).writableDatabase

    override fun getInt(key: String, default: Int): Int {
        DebugLog.v(TAG,
            String.format(
                Locale.ENGLISH,
                "getInt: for key %s, default value %d",
                key,
                default
            )
        )
        // A missing row or a null VALUE comes back as the sentinel text, which maps to default.
        // For example, stored "12" returns 12, while stored "abc" logs a warning and returns
        // default.
        val value = getString(key, "not exist") ?: "not exist"
        return if ("not exist" == value) default else {
            try {
                value.toInt()
            } catch (e: NumberFormatException) {
                DebugLog.w(
                    TAG,
                    "Can't parse int for key $key. Got error: ${e.message}"
                )
                default
            }
        }
    }

    override fun getLong(key: String, default: Long): Long {
        DebugLog.v(TAG,
            String.format(
                Locale.ENGLISH,
                "getLong: for key %s, default value %d",
                key,
                default
            )
        )
        // Follows the same sentinel path as getInt but parses as Long, so a value like
        // "5000000000" that overflows Int still reads back.
        val value = getString(key, "not exist") ?: "not exist"
        return if ("not exist" == value) default else {
            try {
                value.toLong()
            } catch (e: NumberFormatException) {
                DebugLog.w(
                    TAG,
                    "Can't parse long for key $key. Got error: ${e.message}"
                )
                default
            }
        }
    }

    override fun getBoolean(key: String, default: Boolean): Boolean {
        DebugLog.v(TAG,
            String.format(
                Locale.ENGLISH,
                "getBoolean: for key %s, default value %s",
                key,
                default
            )
        )
        val value = getString(key, "not exist")
        return if ("not exist" == value) default else {
            try {
                // Gives true only for text equal to "true" ignoring case; any other stored text,
                // such as "1", reads as false.
                value.toBoolean()
            } catch (e: NumberFormatException) {
                DebugLog.w(
                    TAG,
                    "Can't parse boolean for key $key. Got error: ${e.message}"
                )
                default
            }
        }
    }

    override fun getString(key: String, default: String?): String? {
        DebugLog.v(TAG,"getString: for key $key, default $default")
        val projection = arrayOf("VALUE")
        val selectionArgs = arrayOf(key)
        // Matches on KEY alone, not MODULE, and takes the first row the cursor returns.
        val cursor = database.query("Settings",
            projection,
            "KEY = ?",
            selectionArgs,
            null as String?,
            null as String?,
            null)
        val result = if (cursor.moveToFirst()) cursor.getString(0) else default
        cursor.close()
        DebugLog.v(TAG,"getString result $result")
        // The cursor is closed before returning, and a stored null VALUE also falls back to
        // default.
        return result ?: default
    }

    override suspend fun clearKeys(keys: Collection<String>) {
        DebugLog.v(TAG,"Deleting entries: $keys")
        synchronized(lock) {
            // Builds one placeholder per key, so keys a and b give KEY IN (?, ?), with the keys
            // bound as arguments.
            database.delete("Settings",
                "KEY IN (${keys.joinToString(separator = ", ") { "?" }})", keys.toTypedArray())
            DebugLog.v(TAG, "Table Settings was deleted")
        }
    }

    override fun putString(key: String, value: String?): Boolean {
        DebugLog.v(TAG,"put value $value, for key $key")
        val contentValues = ContentValues(5)
        val now = Date()
        contentValues.put("KEY", key)
        contentValues.put("VALUE", value)
        // Every row written here carries this module, the same one the migration copies and the
        // upsert matches on.
        contentValues.put("MODULE", "com.dranetec.core.sdk")
        contentValues.put("UPDATED", now.time)
        // Upsert: count the (MODULE, KEY) row first, then insert or update, under one lock so two
        // writers of a new key can't both insert.
        synchronized(lock) {
            val updatedRows = DatabaseUtils.queryNumEntries(this.database, "Settings",
                "MODULE = ? AND KEY = ?",
                arrayOf<String?>(contentValues.getAsString("MODULE"), contentValues.getAsString("KEY")))
            if (updatedRows == 0L) {
                // CREATED is set only on insert, so updates keep the first write time and refresh
                // only UPDATED.
                contentValues.put("CREATED", now.time)
                val id = this.database.insert("Settings", null as String?, contentValues)
                // insert returns the new row id, or -1 on failure, which makes this false.
                return id > 0L
            } else {
                this.database.update("Settings", contentValues,
                    "MODULE = ? AND KEY = ?",
                    arrayOf(contentValues.getAsString("MODULE"), contentValues.getAsString("KEY")))
                // The update's row count is not checked, so an existing row always reports
                // success.
                return true
            }
        }
    }

    override fun putBoolean(key: String, value: Boolean): Boolean {
        DebugLog.v(TAG,"put boolean $value for key $key")
        // Typed values are stored as their text form; for example, putInt(k, 7) stores "7", which
        // the matching getter parses back.
        return putString(key, value.toString())
    }

    override fun putInt(key: String, value: Int): Boolean {
        DebugLog.v(TAG,"put int $value for key $key")
        return putString(key, value.toString())
    }

    override fun putLong(key: String, value: Long): Boolean {
        DebugLog.v(TAG,"put long $value for key $key")
        return putString(key, value.toString())
    }
}
