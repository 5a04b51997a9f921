/*
 * Geotag record holding a caller data map, a sequence number, expected and actual device
 * locations, a deviation, an outage reason and an accuracy, with the Gson keys given in its
 * annotations. The first constructor stamps a new random id and the current time. The second keeps
 * an id and time supplied by the caller. equals compares most of the fields, and hashCode uses a
 * subset of them.
 */
package com.dranetec.sdk.models;

import com.dranetec.sdk.utils.StaticUtilsAdapter;

import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.Objects;

public class Geotag {

    @SerializedName("recorded_at")
    public final String mRecordedAt;
    @SerializedName("id")
    public final String mId;
    @SerializedName("sequence_no")
    public final Integer sequenceNo;
    @SerializedName("data")
    public final Map<String, ?> mData;
    @SerializedName("expected_location")
    public final GeoJSONLocation mExpectedlocation;
    @SerializedName("device_location")
    public final GeoJSONLocation mDeviceLocation;
    @SerializedName("deviation")
    public final Integer mDeviation;
    @SerializedName("outage_reason")
    public final String mOutageReason;
    @SerializedName("device_location_accuracy")
    public final Integer accuracy;

    /**
     * Because the id is a fresh random UUID and the time is the current moment, two geotags built
     * with identical arguments are never equal.
     */
    public Geotag(final Map<String, ?> data, final Integer sequenceno,
                         final GeoJSONLocation expectedlocation, 
                         final GeoJSONLocation deviceLocation, final Integer deviation,
                         final String outageReason, Integer accuracy) {
        this.mId = StaticUtilsAdapter.shared.randomUuid().toString();
        this.mRecordedAt = StaticUtilsAdapter.shared.nowIsoTime();

        this.mData = data;
        this.sequenceNo = sequenceno;
        this.mExpectedlocation = expectedlocation;
        this.mDeviceLocation = deviceLocation;
        this.mDeviation = deviation;
        this.mOutageReason = outageReason;
        this.accuracy = accuracy;
    }

    /**
     * Keeps the supplied id and recordedAt unchanged, so rebuilding a geotag from the same values
     * produces an object equal to the original.
     */
    public Geotag(final Map<String, ?> data, 
                         final String recordedAt, final String id, final Integer sequenceno,
                         final GeoJSONLocation expectedlocation, 
                         final GeoJSONLocation deviceLocation, final Integer deviation,
                         final String outageReason, Integer accuracy) {
        this.mId = id;
        this.mRecordedAt = recordedAt;
        this.mData = data;
        this.sequenceNo = sequenceno;
        this.mExpectedlocation = expectedlocation;
        this.mDeviceLocation = deviceLocation;
        this.mDeviation = deviation;
        this.mOutageReason = outageReason;
        this.accuracy = accuracy;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Geotag that = (Geotag) o;
        // Calls equals on recordedAt, data and id, so these three must be non-null. sequenceNo and
        // accuracy are ignored, so geotags that differ only in those fields compare equal.
        return (mRecordedAt.equals(that.mRecordedAt) && mData.equals(that.mData) &&
                       Objects.equals(mExpectedlocation, that.mExpectedlocation)
                       && Objects.equals(mDeviceLocation, that.mDeviceLocation)
                       && Objects.equals(mDeviation, that.mDeviation)
                       && Objects.equals(mOutageReason, that.mOutageReason)
                       && mId.equals(that.mId)
               );

    }

    @Override
    public int hashCode() {
        // Every hashed field is also compared by equals, so equal geotags always share a hash;
        // Objects.hash accepts null fields.
        return Objects.hash(mRecordedAt, mData, mExpectedlocation, mId);
    }

    @Override
    public String toString() {
        return "CustomEvent{" + "mRecordedAt='" + mRecordedAt + '\'' + ", mData='" + mData + '\'' + ", mId='" +
                       mId + '\'' + ", mExpectedLocation='" + mExpectedlocation + '\'' + ", mDeviceLocation='" +
                       mDeviceLocation + '\'' + ", mDeviation='" + mDeviation + '\'' + ", mOutageReason='" +
                       mOutageReason + '\'' + ", accuracy='" + accuracy + '\'' + ", sequenceNo=" +
                       sequenceNo + '\'' + '}';
    }
}
