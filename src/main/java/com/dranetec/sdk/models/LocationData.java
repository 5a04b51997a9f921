/*
 * Immutable location sample for the event stream, serialized by Gson with snake_case names for
 * accuracy, mock flag and battery level. Both constructors store a zero speed or bearing as null,
 * so zero reads as absent. Equals compares speed and bearing within 0.01 and ignores the mock flag
 * and battery level.
 */
package com.dranetec.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class LocationData implements EventData {
    private final Double speed;
    private final Double bearing;
    @SerializedName("location_accuracy")
    public final float locationAccuracy;
    public final GeoJSONLocation location;
    @SerializedName("is_from_mock_provider")
    public final Boolean isFromMockProvider;
    @SerializedName("battery_percent")
    public final Integer batteryLevel;

    public LocationData(float speed, float bearing, float locationAccuracy,
                        Boolean isFromMockProvider,
                        GeoJSONLocation location) {
        // A zero value becomes null: speed 0f stores null and 3.5f stores 3.5. A value of -0.0f
        // also equals 0 and becomes null, while NaN is kept.
        this.speed = speed == 0 ? null : ((double) speed);
        this.bearing = bearing == 0 ? null : ((double) bearing);
        this.locationAccuracy = locationAccuracy;
        this.location = location;
        this.isFromMockProvider = isFromMockProvider;
        // This constructor never sets a battery level; use the six-argument one to include it.
        this.batteryLevel = null;
    }

    public LocationData(float speed, float bearing, float locationAccuracy,
                        Boolean isFromMockProvider,
                        GeoJSONLocation location,
                        Integer batteryLevel) {
        this.speed = speed == 0 ? null : ((double) speed);
        this.bearing = bearing == 0 ? null : ((double) bearing);
        this.locationAccuracy = locationAccuracy;
        this.location = location;
        this.isFromMockProvider = isFromMockProvider;
        this.batteryLevel = batteryLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationData that = (LocationData) o;
        // Float.compare requires accuracy to match exactly, unlike the tolerant speed check.
        // Speeds 2.004 and 2.01 differ by about 0.006 and count as equal, while a null never
        // matches any number.
        return Float.compare(that.locationAccuracy, locationAccuracy) == 0 &&
                (speed == null ?
                        that.speed == null : that.speed != null && Math.abs(speed - that.speed) < 0.01)
                && (bearing == null ?
                that.bearing == null : that.bearing != null && Math.abs(bearing - that.bearing) < 0.01)
                && Objects.equals(location, that.location);
    }

    /**
     * Covers what equals looks at. Speed and bearing count only as present or absent, since equals
     * compares them with a tolerance. The mock flag and battery level are left out, as they are in
     * equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(speed == null, bearing == null, locationAccuracy, location);
    }

    @Override
    public String toString() {
        // The mock flag is printed only when it is known; the battery level is never printed.
        return "LocationData{" +
                "speed=" + speed +
                ", bearing=" + bearing +
                ", locationAccuracy=" + locationAccuracy +
                ", location=" + location +
                (isFromMockProvider == null ? "" : ", fromMockProvider=" + isFromMockProvider) +
                '}';
    }
}
