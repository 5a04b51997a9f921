/*
 * Shared helpers for the table classes: each does nothing when the database is null and reports
 * failures only through the debug log, with the table name as the tag.
 */
package com.dranetec.sdk.prefs.db;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dranetec.sdk.logging.DebugLog;

class TableBase {
    static void createTable(final String tableName,
                            SQLiteDatabase database,
                            String createTableSqlExpression) {
        if (database == null) {
            return;
        }
        try {
            database.execSQL(createTableSqlExpression);
        } catch (Exception e) {
            DebugLog.e(tableName, tableName + ".onCreate: " + e);
        }
    }

    /**
     * Returns 0 for an empty table, for a failed count and for a null database alike, so 0 alone
     * does not mean the table is empty.
     */
    long countRows(final String tableName, SQLiteDatabase database) {
        if (database == null) {
            return 0L;
        }
        try {
            return DatabaseUtils.queryNumEntries(database, tableName, null, null);
        } catch (Exception e) {
            DebugLog.e(tableName, tableName + ".getTotalCount: " + e);
            return 0L;
        }
    }
}
