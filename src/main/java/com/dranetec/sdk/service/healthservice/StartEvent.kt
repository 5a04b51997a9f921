package com.dranetec.sdk.service.healthservice

import android.content.Intent
import com.dranetec.sdk.service.events.ApiError

/** Why tracking starts; the hint travels in the start intent and is sent with the start event. */
enum class StartReason(val hint: String) {
    SDK_API("tracking.resumed"),
    PUSH("push.start"),
    SYNC("settings.start"),
    BOOT("sdk.restarted.by_os_reboot"),
    RESTART("sdk.restarted.by_user");

    companion object {
        fun fromHint(hint: String?): StartReason = values().firstOrNull { it.hint == hint } ?: RESTART
    }
}

/** When the previous session was last alive, read from a restart intent. */
class LastActiveRecord(intent: Intent) {
    val timestamp: Long = intent.getLongExtra("last_active", 0L)

    override fun toString() = "LastActiveRecord(timestamp=$timestamp)"
}

class StartEvent(startReason: StartReason, lastActiveRecord: LastActiveRecord?) {
    val reason = startReason
    val lastActive = lastActiveRecord

    override fun toString() = "StartEvent(reason=$reason, lastActive=$lastActive)"
}

/** How the process last ended, as the OS recorded it. */
data class ExitParams(val timestamp: Long?, val reason: String, val description: String?)

/** The location providers or the location permission changed. */
class LocationProviderEvent(val eventType: String) : ApiError("LocationProviderEvent")
