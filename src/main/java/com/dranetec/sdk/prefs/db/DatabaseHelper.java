/*
 * Owns one process-wide SQLite database that holds events and geotags, and routes reads, writes
 * and deletions to the two table helpers over a single shared handle. The singleton is built on
 * the first getInstance call, and its constructor opens the writable database at once. That open
 * runs onCreate, onUpgrade or onDowngrade as the stored schema version requires, before any table
 * method is called.
 */
package com.dranetec.sdk.prefs.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.dranetec.sdk.TrackingError;
import com.dranetec.sdk.events.TrackingErrorEvent;
import com.dranetec.sdk.logging.DebugLog;
import com.dranetec.sdk.logging.LogTag;
import com.dranetec.sdk.logging.LogTagSet;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.models.Geotag;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set once under the Companion lock and reused afterwards; only the Context from the first
     * call is handed to the helper.
     */
    private static DatabaseHelper instance = null;
    public static final Companion Companion = new Companion();
    private final SQLiteDatabase database;
    private final EventsTable eventsTable = new EventsTable();
    private final GeotagsTable geotagsTable = new GeotagsTable();
    private static final int DATABASE_VERSION = 7;
    private static final String TAG = "DBHelper";
    private static final String DATABASE_NAME = "com.dranetec.core_android_sdk.db";

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Because the database is opened here, schema creation or migration happens inside
        // getInstance, and onCreate must use its db argument since this field is still unassigned
        // then.
        this.database = getWritableDatabase();
    }

    private void createTables(SQLiteDatabase database) {
        EventsTable.createTable(database);
        GeotagsTable.Companion.createTable(database);
    }

    private void dropTables(SQLiteDatabase database) {
        // These literals match GeotagsTable.TABLE_NAME and EventsTable.TABLE_NAME, so both tables
        // and all their rows are removed.
        database.execSQL("DROP TABLE IF EXISTS custom_events");
        database.execSQL("DROP TABLE IF EXISTS events");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        DebugLog.d(TAG, "SDKDatabaseHelper onCreate called.");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            dropTables(db);
            createTables(db);
        } catch (Exception e) {
            Logger.INSTANCE.logException(e, "downgrade", new LogTagSet(LogTag.database));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.INSTANCE.info("Upgrading database from " + oldVersion + " to " + newVersion, new LogTagSet(LogTag.database));
        // Each migration step below runs on its own: a step that throws sets this flag, and the
        // later steps still run. For example, oldVersion 6 runs only the accuracy column step.
        boolean markedForDeletion = false;

        // Versions 2 to 4 keep the events table but empty its rows.
        if (2 <= oldVersion && oldVersion <= 4) {
            try {
                db.delete(EventsTable.TABLE_NAME, null, null);
            } catch (Exception e) {
                Logger.INSTANCE.logException(e, "on_upgrade_v" + newVersion, new LogTagSet(LogTag.database));
                markedForDeletion = true;
            }
        }

        if (oldVersion < 6) {
            try {
                db.execSQL("DROP TABLE IF EXISTS " + GeotagsTable.TABLE_NAME);
                GeotagsTable.Companion.createTable(db);
            } catch (Exception e) {
                Logger.INSTANCE.logException(e, "on_upgrade_v" + newVersion, new LogTagSet(LogTag.database));
                markedForDeletion = true;
            }
        }

        if (oldVersion < 7) {
            try {
                db.execSQL("ALTER TABLE " + GeotagsTable.TABLE_NAME + " ADD COLUMN " + GeotagsTable.KEY_ACCURACY + " INT");
            } catch (Exception e) {
                Logger.INSTANCE.logException(e, "on_upgrade_v" + newVersion, new LogTagSet(LogTag.database));
                markedForDeletion = true;
            }
        }

        // If any step failed, both tables are dropped and rebuilt through onCreate, losing every
        // stored row so that the tables match the current create statements.
        if (markedForDeletion) {
            try {
                dropTables(db);
                onCreate(db);
            } catch (Exception e) {
                Logger.INSTANCE.logException(e, "deleteAllTables", new LogTagSet(LogTag.database));
            }
        }
    }

    public void clearAll() {
        geotagsTable.deleteAll(database);
        eventsTable.deleteAll(database);
    }

    public long getEventsCount() {
        return eventsTable.getEventsCount(database);
    }

    public void addGeotag(Geotag geotag) {
        geotagsTable.insertGeotag(database, geotag);
    }

    public void addEvents(Collection<? extends Event> events) {
        // The transaction makes the batch all-or-nothing: if any insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every event from this
        // call.
        database.beginTransaction();
        try {

            for (Event event : events) {
                eventsTable.insertEvent(database, event);
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            DebugLog.e(TAG, "events.addEvent: " + e.getMessage());
            // The failure is posted on the default EventBus rather than rethrown, so callers learn
            // of it only through that bus.
            org.greenrobot.eventbus.EventBus.getDefault().post(new TrackingErrorEvent(new TrackingError(6)));
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns events and their row ids in matching order; any exception or OutOfMemoryError yields
     * two empty lists instead.
     */
    public Pair<List<Event>, List<Integer>> getEvents(int limit, Collection<Integer> filterIds) {
        try {
            return eventsTable.getEvents(database, limit, filterIds);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        } catch (Exception e) {
            DebugLog.e(TAG, "getLastEvent: " + e.getMessage());
            e.printStackTrace();
        }
        return Pair.create(Collections.<Event>emptyList(), Collections.<Integer>emptyList());
    }

    public Pair<List<Geotag>, List<Integer>> getGeotags(int limit) {
        return geotagsTable.getGeotags(database, limit);
    }

    public void deleteEvents(List<Integer> eventIds) {
        eventsTable.deleteEvents(database, eventIds);
    }

    public void deleteGeotags(List<Integer> ids) {
        geotagsTable.deleteGeotags(database, ids);
    }

    public static DatabaseHelper getInstance(Context context) {
        return Companion.getInstance(context);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Synchronized on the Companion instance, so concurrent first calls create only one
         * helper.
         */
        public final synchronized DatabaseHelper getInstance(Context context) {
            if (DatabaseHelper.instance == null) {
                DatabaseHelper.instance = new DatabaseHelper(context);
            }
            return DatabaseHelper.instance;
        }
    }
}
