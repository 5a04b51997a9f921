/*
 * GeoJSON Point value holding [longitude, latitude] plus altitude when it is non-zero. Latitude
 * and longitude are rounded to six decimals and altitude to two, and the position is
 * range-checked. It converts back to an Android Location, and equals compares positions exactly
 * but altitude within 0.01.
 */
package com.dranetec.sdk.models;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

@SuppressWarnings({"unused", "WeakerAccess"})
public class GeoJSONLocation implements Serializable {

    @SerializedName("type")
    private final String type;
    @SerializedName("coordinates")
    private final double[] coordinates;

    @Expose(serialize = false, deserialize = false)
    private final int accuracy;

    public GeoJSONLocation(double lon, double lat, double alt) {
        this(lon, lat, alt, 0);
    }

    public GeoJSONLocation(double lon, double lat, double alt, int accuracy) {
        this.type = "Point";
        // Rounding goes through text. For example, 13.4049538 formats to "13.404954" and parses
        // back to 13.404954. Locale.US keeps '.' as the decimal point; a locale that uses a comma
        // would make parseDouble throw.
        double longitude = Double.parseDouble(String.format(Locale.US, "%.6f", lon));
        double latitude = Double.parseDouble(String.format(Locale.US, "%.6f", lat));
        this.accuracy = accuracy;
        // The check runs on the rounded values, so 180.0000004 rounds to 180.0 and passes.
        if (longitude > 180 || longitude < -180 || latitude > 90 || latitude < -90) {
            throw new NumberFormatException("lat-long should be within [-90..-90] [-180..180] bounds");
        }

        // altitude is only included when it is non-zero
        if (alt == 0) {
            // Only an altitude of exactly 0 drops the third element. An altitude of 0.004 is not
            // zero, so it still gets a third element, rounded to 0.0.
            this.coordinates = new double[]{longitude, latitude};
        } else {
            this.coordinates =
                    new double[]{longitude, latitude, Double.parseDouble(String.format(Locale.US, "%.2f", alt))};
        }
    }

    public GeoJSONLocation(Location location) {
        this(location.getLongitude(), location.getLatitude(), location.getAltitude(),
                (int) location.getAccuracy());
    }

    // Sets only latitude, longitude and accuracy; altitude and time stay at Location's defaults.
    public Location asAndroidLocation() {
        Location tmp = new Location("tracking-sdk");
        tmp.setLatitude(coordinates[1]);
        tmp.setLongitude(coordinates[0]);
        tmp.setAccuracy(accuracy);
        return tmp;
    }

    // t is unboxed for setTime, so passing null throws NullPointerException.
    public Location asAndroidLocation(Long t) {
        Location tmp = new Location("tracking-sdk");
        tmp.setLatitude(coordinates[1]);
        tmp.setLongitude(coordinates[0]);
        tmp.setAccuracy(accuracy);
        tmp.setTime(t);
        return tmp;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof GeoJSONLocation)) return false;
        final GeoJSONLocation that = (GeoJSONLocation) obj;

        // Latitude and longitude must match exactly, which works because both sides were rounded
        // the same way when constructed.
        if ((coordinates[0] != that.coordinates[0]) || (coordinates[1] != that.coordinates[1])) {
            return false;
        }

        if ((coordinates.length > 2) && (that.coordinates.length > 2) &&
                    (Math.abs(coordinates[2] - that.coordinates[2]) < 0.01)) {
            return true;
        }

        // Reached when only one side has an altitude or the two altitudes differ by 0.01 or more.
        // The result is true only when neither side has an altitude.
        return (coordinates.length == 2) && (that.coordinates.length == 2);
    }

    // Altitude counts only as present or absent, since equals compares it with a tolerance. Adding
    // 0.0 turns -0.0 into 0.0, which equals treats as the same coordinate.
    @Override
    public int hashCode() {
        return Arrays.hashCode(new double[]{coordinates[0] + 0.0, coordinates[1] + 0.0, coordinates.length});
    }

    @Override
    public String toString() {
        return "GeoJSONLocation{" + "type='Point', " + "coordinates=" + Arrays.toString(coordinates) + '}';
    }
}
