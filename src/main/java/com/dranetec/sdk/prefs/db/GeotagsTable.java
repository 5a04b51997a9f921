/*
 * Persists geotags in the custom_events table, storing each one's data map and locations as JSON
 * text and its other fields as plain columns. insertGeotag writes one row, getGeotags rebuilds
 * Geotag objects in recorded_at order with their row ids in matching order, and deleteGeotags
 * removes rows by those ids. Parsing is lenient: a bad data value becomes an empty map and a bad
 * location becomes null, so one damaged value does not stop the read. The Companion holds the
 * create statement that DatabaseHelper uses for new databases and migrations.
 */
package com.dranetec.sdk.prefs.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Pair;

import com.dranetec.sdk.logging.DebugLog;
import com.dranetec.sdk.models.GeoJSONLocation;
import com.dranetec.sdk.models.Geotag;
import com.dranetec.sdk.utils.ApplicationScope;

import com.google.gson.reflect.TypeToken;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GeotagsTable extends TableBase {
    /**
     * The table name differs from the class name; DatabaseHelper drops and rebuilds this table
     * using the same literal.
     */
    public static final String TABLE_NAME = "custom_events";
    static final String KEY_RECORDED_AT = "recorded_at";
    static final String KEY_DATA = "data";
    static final String KEY_EVENT_ID = "event_id";
    static final String KEY_EXPECTED_LOCATION = "expected_location";
    static final String KEY_DEVICE_LOCATION = "device_location";
    static final String KEY_DEVIATION = "deviation";
    static final String KEY_OUTAGE_REASON = "outage_reason";
    static final String ID = "id";
    /**
     * DatabaseHelper adds this column with ALTER TABLE when upgrading from a schema version below
     * 7.
     */
    static final String KEY_ACCURACY = "accuracy";

    public static final Companion Companion;
    /**
     * Type token for Map<String, ?>, so Gson returns a map for the data column without needing a
     * concrete class.
     */
    private static final Type mapType;

    /**
     * Reads a JSON location from column idx; a null or empty value, or text Gson cannot parse,
     * gives null, and a parse error is only logged.
     */
    private GeoJSONLocation getLocation(Cursor cursor, int idx) {
        String data = cursor.getString(idx);

        if (data == null || data.length() == 0) return null;

        try {
            return ApplicationScope.INSTANCE.getGson().fromJson(data, GeoJSONLocation.class);
        } catch (Exception e) {
            DebugLog.w("GeotagTable", "Can't deserialize location string due to error", e);
            return null;
        }
    }

    public GeotagsTable() {
    }

    public final void insertGeotag(SQLiteDatabase db, Geotag geotag) {
        Intrinsics.checkNotNullParameter(db, "db");
        Intrinsics.checkNotNullParameter(geotag, "geotag");

        ContentValues values = new ContentValues();
        values.put(KEY_RECORDED_AT, geotag.mRecordedAt);
        values.put(KEY_DATA, ApplicationScope.INSTANCE.getGson().toJson(geotag.mData));
        values.put(KEY_EVENT_ID, geotag.mId);
        // Absent locations are stored as SQL NULL, which getLocation turns back into null.
        values.put(KEY_EXPECTED_LOCATION, geotag.mExpectedlocation == null ? null : ApplicationScope.INSTANCE.getGson().toJson(geotag.mExpectedlocation));
        values.put(KEY_DEVICE_LOCATION, geotag.mDeviceLocation == null ? null : ApplicationScope.INSTANCE.getGson().toJson(geotag.mDeviceLocation));
        values.put(KEY_DEVIATION, geotag.mDeviation);
        values.put(KEY_OUTAGE_REASON, geotag.mOutageReason);
        values.put(KEY_ACCURACY, geotag.accuracy);

        DebugLog.d("GeotagTable", "Adding geotag data to table " + values);

        // Insert errors are logged and not rethrown, so the caller is not told whether the row was
        // written.
        try {
            db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            DebugLog.e("GeotagTable", "custom_events.addEvent: " + e.getMessage());
        }
    }

    public final void deleteAll(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        db.delete(TABLE_NAME, null, null);
    }

    public final void deleteGeotags(SQLiteDatabase db, List<Integer> eventIds) {
        Intrinsics.checkNotNullParameter(db, "db");
        Intrinsics.checkNotNullParameter(eventIds, "eventIds");

        try {
            // joinToString with a limit of -1 joins every id, so [4, 9] gives the clause id IN
            // (4,9); the Integer ids are written directly into the SQL.
            db.delete(TABLE_NAME, "id IN " + CollectionsKt.joinToString(eventIds, ",", "(", ")", -1, "...", null), (String[]) null);
        } catch (Exception e) {
            DebugLog.e("GeotagTable", "custom_events.deleteEvents: " + e.getMessage());
        }
    }

    public final Pair<List<Geotag>, List<Integer>> getGeotags(SQLiteDatabase db, Integer limit) {
        Intrinsics.checkNotNullParameter(db, "db");

        String limitStringValue;
        // A null limit falls back to 5000 rows; the value reaches the query as text.
        if (limit != null) {
            limitStringValue = String.valueOf(limit.intValue());
        } else {
            limitStringValue = "5000";
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE_NAME);
        // Column positions in this projection are the indexes read below: 0 id, 1 data, 2
        // recorded_at, 3 expected_location, 4 event_id, 5 device_location, 6 deviation, 7
        // outage_reason, 8 accuracy. Reordering it means changing those reads. Rows come back in
        // ascending recorded_at text order.
        Cursor cursor = queryBuilder.query(db, new String[]{TABLE_NAME + '.' + ID, KEY_DATA, KEY_RECORDED_AT, KEY_EXPECTED_LOCATION, KEY_EVENT_ID, KEY_DEVICE_LOCATION, KEY_DEVIATION, KEY_OUTAGE_REASON, KEY_ACCURACY}, (String) null, (String[]) null, (String) null, (String) null, TABLE_NAME + '.' + KEY_RECORDED_AT, limitStringValue);
        if (cursor != null && !cursor.isClosed()) {
            List geotags = new ArrayList();
            List ids = new ArrayList();

            try {
                // An exception while reading a row ends the loop; the geotags built before it are
                // still returned.
                if (cursor.moveToFirst()) {
                    do {
                        if (cursor.isClosed()) {
                            break;
                        }

                        Integer sequenceNo = Integer.valueOf(cursor.getString(0));
                        Map data;
                        try {
                            // A null result or any Throwable while parsing falls back to an empty map, so
                            // one bad data value does not drop the row.
                            data = (Map) ApplicationScope.INSTANCE.getGson().fromJson(cursor.getString(1), mapType);
                            if (data == null) {
                                data = MapsKt.emptyMap();
                            }
                        } catch (Throwable error) {
                            DebugLog.w("GeotagTable", "Can't deserialize data string due to error", error);
                            data = MapsKt.emptyMap();
                        }

                        String recordedAt = cursor.getString(2);
                        GeoJSONLocation expectedLocation = this.getLocation(cursor, 3);
                        String eventId = cursor.getString(4);
                        GeoJSONLocation deviceLocation = this.getLocation(cursor, 5);
                        Integer deviation = getDeviation(cursor);
                        String outageReason = cursor.getString(7);
                        Integer accuracy = cursor.getInt(8);
                        geotags.add(new Geotag(data, recordedAt, eventId, sequenceNo, expectedLocation, deviceLocation, deviation, outageReason, accuracy));
                        Intrinsics.checkNotNullExpressionValue(sequenceNo, "sequenceNo");
                        ids.add(sequenceNo);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                DebugLog.e("GeotagTable", "custom_events.getLastEvent: " + e.getMessage());
            } finally {
                cursor.close();
            }

            Pair pair = Pair.create((Object) geotags, (Object) ids);
            Intrinsics.checkNotNullExpressionValue(pair, "create(serializedEvents, ids)");
            return pair;
        } else {
            // A null or closed cursor yields two empty lists rather than null.
            List emptyGeotags = CollectionsKt.emptyList();
            List emptyIds = CollectionsKt.emptyList();
            return new Pair(emptyGeotags, emptyIds);
        }
    }

    // Zero and the integer extremes mean that no value was stored.
    private final Integer getDeviation(Cursor cursor) {
        // Only values from 1 to Integer.MAX_VALUE - 1 are returned, because negative values also
        // map to null. Example: 15 stays 15, while 0, -3 and Integer.MAX_VALUE all become null.
        int deviationValue = cursor.getInt(6);
        boolean isDisabledValue = CollectionsKt.listOf(new Integer[]{Integer.MAX_VALUE, 0, Integer.MIN_VALUE}).contains(deviationValue);
        return isDisabledValue ? null : (deviationValue > 0 ? deviationValue : null);
    }

    static {
        Companion = new Companion();
        // Built once in the static initializer; the anonymous TypeToken subclass keeps the generic
        // map type available at runtime.
        mapType = new TypeToken<Map<String, ? extends Object>>() {
        }.getType();
    }

    public static final class Companion {
        private Companion() {
        }

        public final void createTable(SQLiteDatabase database) {
            // The column names here repeat the constants above as literals, so renaming a constant
            // also means changing this statement. IF NOT EXISTS leaves an existing table
            // untouched.
            TableBase.createTable("custom_events", database, "CREATE TABLE IF NOT EXISTS custom_events (id INTEGER PRIMARY KEY AUTOINCREMENT, recorded_at TEXT, data TEXT NOT NULL,event_id TEXT NOT NULL, expected_location TEXT, device_location TEXT, deviation INTEGER, outage_reason TEXT, accuracy INT );");
        }
    }
}
