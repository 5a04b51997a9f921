package com.dranetec.sdk

import com.dranetec.sdk.models.GeoJSONLocation

/** The outcome of adding a geotag. */
sealed class GeotagResult {
    /** The geotag was verified; value is its deviation in meters from the expected location. */
    data class Success(val value: Int?) : GeotagResult()

    data class Failure(val reason: Reason) : GeotagResult() {
        enum class Reason {
            NOT_TRACKING,
            MISSING_LOCATION_PERMISSION,
            MISSING_ACTIVITY_PERMISSION,
            LOCATION_SERVICE_DISABLED,
            START_HAS_NOT_FINISHED,
            NO_GPS_SIGNAL,
            RESTART_REQUIRED
        }
    }
}

object GeotagFactory {
    fun failure(reason: GeotagResult.Failure.Reason): GeotagResult = GeotagResult.Failure(reason)

    /** Without an expected location there is no deviation. */
    fun success(deviceLocation: GeoJSONLocation, expectedLocation: GeoJSONLocation?): GeotagResult =
        GeotagResult.Success(expectedLocation?.let {
            deviceLocation.asAndroidLocation().distanceTo(it.asAndroidLocation()).toInt()
        })
}
