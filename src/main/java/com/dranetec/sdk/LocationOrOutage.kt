package com.dranetec.sdk

/** Why no current location can be given. */
enum class OutageReason {
    NOT_TRACKING,
    MISSING_LOCATION_PERMISSION,
    MISSING_ACTIVITY_PERMISSION,
    LOCATION_SERVICE_DISABLED,
    START_HAS_NOT_FINISHED,
    NO_GPS_SIGNAL
}

/** Either the current location or the reason of the outage that keeps it from the app. */
sealed class LocationOrOutage<out L, out O> {
    data class Location<L>(val location: L) : LocationOrOutage<L, Nothing>()
    data class Outage<O>(val reason: O?) : LocationOrOutage<Nothing, O>()

    companion object {
        fun <L, O> success(location: L): LocationOrOutage<L, O> = Location(location)
        fun <L, O> failure(reason: O?): LocationOrOutage<L, O> = Outage(reason)
    }
}
