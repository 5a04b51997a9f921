/*
 * Stores each event as a row holding its recorded_at text, its type and the whole event serialized
 * to JSON with the application Gson instance. Reads return up to a limit of events ordered by
 * recorded_at, together with their row ids in the same order. Those ids are the values that
 * deleteEvents and the filterIds argument expect.
 */
package com.dranetec.sdk.prefs.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Pair;

import com.dranetec.sdk.logging.DebugLog;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.utils.ApplicationScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class EventsTable extends TableBase {
    static final String TABLE_NAME = "events";

    static final String RECORDED_AT = "recorded_at";
    static final String DATA = "data";
    private static final String EVENT_TYPE = "event_type";
    private static final String ID = "id";

    /**
     * AUTOINCREMENT keeps row ids increasing and never reused, so an id returned by getEvents
     * cannot later point to a different event.
     */
    private static final String KEY_PK = ID + " INTEGER PRIMARY KEY AUTOINCREMENT";
    private static final String KEY_RECORDED_AT = RECORDED_AT + " TEXT";
    private static final String KEY_EVENT = EVENT_TYPE + " TEXT";
    private static final String KEY_DATA = DATA + " TEXT NOT NULL";

    private static final String CREATE_EVENTS_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + " ("
            + KEY_PK + ", "
            + KEY_RECORDED_AT + ", "
            + KEY_EVENT + ", "
            + KEY_DATA + ");";

    static void createTable(SQLiteDatabase database) {
        createTable(TABLE_NAME, database, CREATE_EVENTS_TABLE);
    }

    void insertEvent(SQLiteDatabase database, Event event) {
        ContentValues values = new ContentValues();
        // The full event goes into data as JSON; recorded_at and event_type are also copied to
        // their own columns, and recorded_at is the sort key for getEvents.
        String data = ApplicationScope.INSTANCE.getGson().toJson(event);

        values.put(RECORDED_AT, event.recordedAt);
        values.put(EVENT_TYPE, event.type);
        values.put(DATA, data);

        database.insert(TABLE_NAME, null, values);
    }

    void deleteAll(SQLiteDatabase database) {
        database.delete(TABLE_NAME, null, null);
    }

    void deleteEvents(SQLiteDatabase database, List<Integer> eventIds) {
        // The ids are written straight into the SQL text, so only non-null positive Integers are
        // kept. Example: [3, null, 0, 7] builds "3,7," and the delete runs with id IN (3,7).
        StringBuilder ids = new StringBuilder();
        for (Integer id : eventIds) {
            if (id != null && id > 0) {
                ids.append(id).append(",");
            }
        }

        // With no usable ids, nothing is deleted and no query runs.
        if (ids.length() == 0) return;

        try {
            String deleteCommand = "id IN (" + ids.toString().substring(0, ids.length() - 1) + ")";
            database.delete(TABLE_NAME, deleteCommand, null);
        } catch (Exception e) {
            DebugLog.e("EventsTable", "events.deleteEvents: " + e.getMessage());
        }
    }

    Pair<List<Event>, List<Integer>> getEvents(SQLiteDatabase database, Integer limit, Collection<Integer> filterIds) {
        // DatabaseHelper passes a primitive int, so on that path limit is never null.
        if (limit == null) {
            limit = 5000;
        }

        String selection = null;
        String[] selectionArgs = null;
        // filterIds must not be null; an empty collection means no filter.
        if (!filterIds.isEmpty()) {
            List<String> idArgs = new ArrayList<>();
            for (Integer id : filterIds) {
                idArgs.add(String.valueOf(id));
            }
            // One placeholder per id, e.g. three ids give "id NOT IN (?,?,?)".
            selection = "id NOT IN (" + TextUtils.join(",", Collections.nCopies(idArgs.size(), "?")) + ")";
            selectionArgs = idArgs.toArray(new String[0]);
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE_NAME);
        // recorded_at is TEXT, so rows sort by string comparison, and the limit counts only rows
        // left after filterIds are excluded.
        Cursor cursor = queryBuilder.query(database,
                new String[]{TABLE_NAME + "." + ID, DATA},
                selection,
                selectionArgs,
                null,
                null,
                TABLE_NAME + "." + RECORDED_AT + " ASC",
                String.valueOf(limit));

        if (cursor == null || cursor.isClosed()) {
            return Pair.create(Collections.<Event>emptyList(), Collections.<Integer>emptyList());
        }

        List<Event> serializedEvents = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        try {
            // Rows whose ids are in filterIds are skipped here as well as in the SQL. An exception
            // while reading or parsing ends the loop, and the events gathered so far are still
            // returned.
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.isClosed()) {
                        break;
                    }

                    // The id column is read as text and parsed into the value that later
                    // identifies this row to deleteEvents.
                    Integer sequenceNo = Integer.valueOf(cursor.getString(0));
                    if (!filterIds.contains(sequenceNo)) {
                        Event event = ApplicationScope.INSTANCE.getGson().fromJson(cursor.getString(1), Event.class);

                        serializedEvents.add(event);
                        ids.add(sequenceNo);
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            DebugLog.e("EventsTable", "events.getLastEvent: " + e.getMessage());
        } finally {
            cursor.close();
        }

        return Pair.create(serializedEvents, ids);
    }

    long getEventsCount(SQLiteDatabase database) {
        return super.countRows(TABLE_NAME, database);
    }
}
