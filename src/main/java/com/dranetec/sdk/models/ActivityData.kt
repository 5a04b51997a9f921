/*
 * Gson-mapped event payload: JSON "value" becomes the activity type, and pedometer step data may
 * be null.
 */
package com.dranetec.sdk.models

import com.google.gson.annotations.SerializedName

data class ActivityData(
    @SerializedName("value") val activityType: ActivityType,
    @SerializedName("pedometer") val pedometer: StepsData?
) : EventData
