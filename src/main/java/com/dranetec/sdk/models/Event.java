/*
 * Immutable event record made of an id, a recorded_at time string, a type tag (one of the three
 * constants) and a typed data payload. equals and hashCode use id, type and data but ignore
 * recordedAt.
 */
package com.dranetec.sdk.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Event {

    public static final String HEALTH_TYPE = "health";
    public static final String ACTIVITY_TYPE = "activity";
    public static final String LOCATION_TYPE = "location";

    public final String id;
    @SerializedName("recorded_at")
    public final String recordedAt;
    @SerializedName("type")
    public final String type;
    @SerializedName("data")
    public final EventData data;

    public Event(final String id, final String recordedAt, final String type,
    final EventData data) {
        this.id = id;
        this.recordedAt = recordedAt;
        this.type = type;
        this.data = data;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Event)) return false;
        final Event other = (Event) obj;
        // Calls equals on the other event's id, type and data, so these must be non-null. Two
        // events that differ only in recordedAt are equal.
        return other.id.equals(id) && other.type.equals(type) && other.data.equals(data);
    }

    @Override
    public int hashCode() {
        // Combines the three field hashes with the multiplier 31, using the same fields as equals.
        return ((id.hashCode() * 31) + type.hashCode()) * 31 + data.hashCode();
    }

    @Override
    public String toString() {
        return "Event{" + "id='" + id + '\'' + ", recordedAt='" + recordedAt + '\'' + ", type='" + type + '\'' + ", data=" + data + '}';
    }
}
