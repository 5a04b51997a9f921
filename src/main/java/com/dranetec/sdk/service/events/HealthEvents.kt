package com.dranetec.sdk.service.events

import android.content.Intent

/** A battery broadcast action (power connected, low, okay, power save mode...). */
class BatteryEvent(val eventType: String) : ApiError("BatteryEvent") {
    companion object {
        /** The health hint sent for each battery action. */
        val hints = mapOf(
            Intent.ACTION_POWER_CONNECTED to "battery.charging",
            Intent.ACTION_POWER_DISCONNECTED to "battery.discharging",
            Intent.ACTION_BATTERY_LOW to "battery.low",
            Intent.ACTION_BATTERY_OKAY to "battery.back_to_normal"
        )
    }
}

/** The OS is shutting down; posted sticky so a later start still sees it. */
class OsShutdownEvent(val eventType: String) : ApiError("OsShutdownEvent")

/** Another system broadcast that the health service reports, such as the package being replaced. */
class OtherHealthChangeEvent(val eventType: String) : ApiError("OtherHealthChangeEvent")
