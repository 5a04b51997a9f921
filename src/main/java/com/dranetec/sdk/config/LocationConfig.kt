/*
 * Bundles location-tracking tuning values that Gson can fill from JSON, with each missing key
 * falling back to an Android resource default. Every constructor parameter has a default, so
 * Kotlin emits a no-arg constructor. Gson therefore starts from the resource values and overwrites
 * only the keys present in the JSON. Tracking code reads the per-activity private values only
 * through distanceForState and intervalForStateSeconds, which share one state mapping.
 */
package com.dranetec.sdk.config

import com.google.gson.annotations.SerializedName
import com.dranetec.sdk.R
import com.dranetec.sdk.config.ResourceUtils.integerResource
import com.dranetec.sdk.models.ActivityType
import com.dranetec.sdk.utils.DraneTecInitProvider

/**
 * Every default reads resources through DraneTecInitProvider.applicationContext, so building an
 * instance, by hand or through Gson, needs that context to be set. intervalWhileStopProgression
 * comes from an integer array resource, and intervalForStateSeconds does not read it.
 */
data class LocationConfig(
    @SerializedName("tracking_start_timeout") val trackingStartTimeout: Int = integerResource(R.integer.dranetec_tracking_start_timeout),
    @SerializedName("gps_waiting_timeout") val gpsWaitingTimeout: Int = integerResource(R.integer.dranetec_gps_waiting_timeout),
    @SerializedName("tracking_interval_activity_confirmation") private val _activityConfirmationDuration: Int = integerResource(R.integer.dranetec_tracking_interval_activity_confirmation),
    @SerializedName("tracking_interval_location_unavailable") val unavailabilityEmissionInterval: Int = integerResource(R.integer.dranetec_tracking_interval_location_unavailable),
    @SerializedName("tracking_interval_activity_run") private val _intervalWhileRun: Int = integerResource(R.integer.dranetec_tracking_interval_activity_run),
    @SerializedName("tracking_interval_activity_cycle") private val _intervalWhileCycle: Int = integerResource(R.integer.dranetec_tracking_interval_activity_cycle),
    @SerializedName("tracking_interval_activity_walk") private val _intervalWhileWalk: Int = integerResource(R.integer.dranetec_tracking_interval_activity_walk),
    @SerializedName("tracking_interval_activity_drive") private val _intervalWhileDrive: Int = integerResource(R.integer.dranetec_tracking_interval_activity_drive),
    @SerializedName("tracking_interval_activity_moving") private val _intervalWhileMoving: Int = integerResource(R.integer.dranetec_tracking_interval_activity_moving),
    @SerializedName("tracking_interval_activity_stop") private val _intervalWhileStop: Int = integerResource(R.integer.dranetec_tracking_interval_activity_stop),
    @SerializedName("tracking_interval_activity_stop_backoff") val intervalWhileStopProgression: List<Int> =
        DraneTecInitProvider.applicationContext.resources.getIntArray(R.array.dranetec_tracking_interval_activity_stop).toList(),
    @SerializedName("tracking_accuracy_location_max") private val _locationAccuracyThreshold: Int = integerResource(R.integer.dranetec_tracking_accuracy_location_max),
    @SerializedName("tracking_distance_activity_walk") private val _distanceFilterWalk: Int = integerResource(R.integer.dranetec_tracking_distance_activity_walk),
    @SerializedName("tracking_distance_activity_run") private val _distanceFilterRun: Int = integerResource(R.integer.dranetec_tracking_distance_activity_run),
    @SerializedName("tracking_distance_activity_cycle") private val _distanceFilterCycle: Int = integerResource(R.integer.dranetec_tracking_distance_activity_cycle),
    @SerializedName("tracking_distance_activity_drive") private val _distanceFilterDrive: Int = integerResource(R.integer.dranetec_tracking_distance_activity_drive),
    @SerializedName("tracking_distance_activity_stop") private val _distanceFilterStop: Int = integerResource(R.integer.dranetec_tracking_distance_activity_stop),
    @SerializedName("tracking_distance_activity_moving") private val _distanceFilterMoving: Int = integerResource(R.integer.dranetec_tracking_distance_activity_moving)
) {
    // Returns the distance filter for an activity. Stop, walk, run, cycle and drive each have
    // their own field, and any other ActivityType gets the moving value. For example, drive
    // returns the tracking_distance_activity_drive JSON value or its resource default.
    fun distanceForState(state: ActivityType) = when (state) {
        ActivityType.stop -> _distanceFilterStop
        ActivityType.walk -> _distanceFilterWalk
        ActivityType.run -> _distanceFilterRun
        ActivityType.cycle -> _distanceFilterCycle
        ActivityType.drive -> _distanceFilterDrive
        else -> _distanceFilterMoving
    }

    // Mirrors distanceForState for the tracking_interval values, so a new ActivityType needs a
    // branch in both methods or it quietly takes the moving entry. The stop case returns the
    // single _intervalWhileStop, not the backoff list.
    fun intervalForStateSeconds(state: ActivityType) = when (state) {
        ActivityType.stop -> _intervalWhileStop
        ActivityType.walk -> _intervalWhileWalk
        ActivityType.run -> _intervalWhileRun
        ActivityType.cycle -> _intervalWhileCycle
        ActivityType.drive -> _intervalWhileDrive
        else -> _intervalWhileMoving
    }
}
