/*
 * Holds a server-sent command, read from JSON by Gson, that starts or stops location tracking and
 * may carry a new config URL. A caller sets eventHintPrefix to PUSH or SYNC, then calls
 * executeCommand. That method gets the SDK controller through ApplicationScope, applies the
 * tracking field first and the config URL second.
 */
package com.dranetec.sdk

import com.google.gson.annotations.SerializedName
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.logging.LogTagSet
import com.dranetec.sdk.logging.Logger
import com.dranetec.sdk.service.healthservice.StartReason
import com.dranetec.sdk.utils.ApplicationScope

data class RemoteCommand(
    @SerializedName("tracking") private val mTrackingCommand: String?,
    @SerializedName("config") private val mConfigUrl: String?,
    @SerializedName("last_updated_at") private val mLastChanged: String?
) {
    /**
     * This is not a constructor parameter, so the data class equals, hashCode, toString and copy
     * leave it out.
     */
    @JvmField
    var eventHintPrefix: String = ""

    fun executeCommand() {
        val account = ApplicationScope.INSTANCE.getAccount()
        if (!account.isAccountValid()) return
        val sdkController = ApplicationScope.INSTANCE.getOrCreateComponents(account).sdkController

        when (mTrackingCommand) {
            START -> {
                Logger.INSTANCE.debug(
                    "execute L0 Command: starting tracking",
                    LogTagSet(RemoteCommand::class.java)
                )
                // Only the two companion prefixes start tracking. Any other value, including the
                // empty default, skips the start but still reaches the config step.
                when (eventHintPrefix) {
                    PUSH -> sdkController.startTracking(StartReason.PUSH, false, mLastChanged)
                    SYNC -> sdkController.startTracking(StartReason.SYNC, false, mLastChanged)
                }
            }
            STOP -> {
                Logger.INSTANCE.debug(
                    "execute L0 Command: stopping tracking",
                    LogTagSet(RemoteCommand::class.java)
                )
                // The stop reason is the prefix plus "stop", so PUSH gives "push.stop" and an
                // empty prefix gives "stop".
                sdkController.stopTracking("${eventHintPrefix}stop", mLastChanged)
            }
            else -> DebugLog.w(TAG, "executeCommand: Can't parse command")
        }
        // This runs whatever the tracking field held, even null, so a command may carry only a
        // config URL.
        if (mConfigUrl != null) {
            sdkController.configUrl = mConfigUrl
        }
    }

    companion object {
        const val SYNC: String = "settings."
        const val PUSH: String = "push."
        private const val START: String = "START"
        private const val STOP: String = "STOP"
        private const val TAG: String = "RemoteCommand"
    }
}
