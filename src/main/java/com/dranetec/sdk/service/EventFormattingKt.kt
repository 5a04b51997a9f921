/*
 * Turns an Event into a one-line text chosen by its type string: health, location and activity
 * events each start with recordedAt followed by their own fields, and any other type gives a fixed
 * text.
 */
package com.dranetec.sdk.service

import com.dranetec.sdk.models.ActivityData
import com.dranetec.sdk.models.Event
import com.dranetec.sdk.models.HealthData
import com.dranetec.sdk.models.LocationData

/**
 * Extension function to the Event class to generate user friendly string representation of the event
 */
fun Event.describe(): String {

    // Each branch casts data to the class that matches the type string, so an event whose data
    // does not match its type throws ClassCastException. For example, an activity event prints as
    // recordedAt, then " activity: ", then activityType.
    return when (type) {
        "health" -> {
            val healthData = data as HealthData
            buildString {
                append(recordedAt)
                append(" health: ")
                append(healthData.value)
                append(" (")
                append(healthData.hint)
                append(", ")
                append(healthData.description)
                append(')')
            }
        }
        "location" -> {
            val locationData = data as LocationData
            buildString {
                append(recordedAt)
                append(" location: (")
                // The location becomes an Android location and prints as "latitude, longitude".
                append(locationData.location.asAndroidLocation().run {
                    "$latitude, $longitude"
                })
                append(") / accuracy: ")
                append(locationData.locationAccuracy)
                append(", mocked: ")
                // A null mock flag prints as false.
                append(locationData.isFromMockProvider ?: false)
            }
        }
        "activity" -> {
            val activityData = data as ActivityData
            buildString {
                append(recordedAt)
                append(" activity: ")
                append(activityData.activityType)
            }
        }
        else -> {
            "unknown event type"
        }
    }
}
