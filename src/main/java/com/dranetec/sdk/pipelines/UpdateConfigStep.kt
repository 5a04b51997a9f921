/*
 * Downloads a JSON config from configUrl and parses it into a sync config and a location config.
 * It stores the raw response, applies whichever parts parsed to the shared SdkConfig, and marks
 * the URL as the current config. runStep suspends until the request answers, resuming with true on
 * any response and false on a network error. After an error it may schedule itself again in 10
 * seconds through the scheduler, which relaunches runStep in a background scope. The attempts
 * counter shared by all these runs limits how many repeats happen.
 */
package com.dranetec.sdk.pipelines

import com.android.volley.Response
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.dranetec.sdk.account.ConfigRepository
import com.dranetec.sdk.config.LocationConfig
import com.dranetec.sdk.config.SdkConfig
import com.dranetec.sdk.config.SyncConfig
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.logging.LogTag
import com.dranetec.sdk.logging.LogTagSet
import com.dranetec.sdk.logging.Logger
import com.dranetec.sdk.network.NetworkManager
import com.dranetec.sdk.network.RequestConfig
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.service.scheduler.Scheduler
import com.dranetec.sdk.utils.AppScopes
import com.dranetec.sdk.utils.ApplicationScope
import com.dranetec.sdk.utils.toJsonString
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private const val TAG = "UpdateConfigStep"

/**
 * Updates a device with config downloaded from the specified config url
 *
 */
internal class UpdateConfigStep(private val networkManager: NetworkManager,
                      private val config :SdkConfig,
                      private val configUrl: String,
                      private val settings: SdkServiceState,
                      private val scheduler: Scheduler,
                      private val configRepository: ConfigRepository
) {
    /**
     * Counts every request sent by this instance, including retries; nothing here resets it.
     */
    private var attempts = 0

    /**
     * One runnable is reused for every scheduled retry.
     */
    private val retryTask = Runnable {
        launchRetryTask()
    }

    //A retry is scheduled only while the number of attempts made is at most the config version
    private fun shouldRetry() = attempts <= config.version

    /**
     * Returns null instead of throwing when the JSON cannot be mapped, so a bad section does not
     * stop the other section from being applied.
     */
    private fun parseLocationConfig(response: JsonElement): LocationConfig? {
        return try {
            ApplicationScope.INSTANCE.gson.fromJson(response, LocationConfig::class.java)
        } catch (e: com.google.gson.JsonParseException) {
            DebugLog.w(TAG, "response: malformed json", e)
            null
        }
    }

    private fun parseSyncConfig(response: JsonElement) : SyncConfig? {
        return try {
            ApplicationScope.INSTANCE.gson.fromJson(response, SyncConfig::class.java)
        } catch (e: com.google.gson.JsonParseException) {
            DebugLog.w(TAG, "response: malformed json", e)
            null
        }
    }
    /**
     * Retries always wait a fixed 10 seconds (10000 ms), with no growth between attempts.
     */
    private fun scheduleRetry() {
        scheduler.schedule(retryTask,TimeUnit.SECONDS.toMillis(10), Scheduler.TaskType.NETWORK_RETRY)
    }

    private fun launchRetryTask() {
        // The Boolean from a retried run is discarded; the original caller has already received
        // false.
        AppScopes.instance.launchInBackgroundScope {
            runStep()
        }
    }


    suspend fun runStep(): Boolean = suspendCoroutine { continuation ->
        Logger.INSTANCE.debug("sync device settings", LogTagSet(javaClass).apply {
            addTag(LogTag.sync)
        })
        val message = "Getting config from url $configUrl"
        Logger.INSTANCE.logWithChannel(message, LogTagSet(this::class.java).apply {
            addTag(LogTag.sync)
        })
        val request = RequestConfig.forEmptyBody(TAG, configUrl,
            Response.Listener<JsonObject> {
                val syncConfig = parseSyncConfig(it)
                val locationConfig = parseLocationConfig(it)
                // syncConfig.toString() logs the text null when parsing failed, while the location
                // entry becomes an actual null value.
                val message = mapOf(
                        "id" to "got_device_config",
                        "url" to configUrl,
                        "syncConfig" to syncConfig.toString(),
                        "locationConfig" to locationConfig?.toJsonString()
                )
                Logger.INSTANCE.logWithChannel(message, LogTagSet(javaClass).apply {
                    addTag(LogTag.sync)
                    addTag(LogTag.json)
                })
                //Some version of this config is good to save
                if (syncConfig != null || locationConfig != null) {
                    // The unparsed response text is stored under the URL whenever at least one
                    // section parsed.
                    configRepository.addConfig(configUrl, it.toString(), syncConfig, locationConfig)
                }
                // Only sections that parsed overwrite the live config; a failed section leaves the
                // previous value in place.
                syncConfig?.let {
                    config.syncConfig = it
                }
                locationConfig?.let {
                    config.locationConfig = it
                }
                //set the current config even if parsing error occured
                settings.setCurrentConfigId(configUrl)
                continuation.resume(true)
            },
            Response.ErrorListener {
                    DebugLog.w(TAG,"Cannot get config from url $configUrl")
                    // networkResponse is null when no HTTP response arrived, as on a timeout, so
                    // the status code logs as null.
                    DebugLog.d(TAG,"Got network response code ${it.networkResponse?.statusCode}")

                    // The continuation resumes with false before the retry check, so the caller is
                    // not kept waiting for any retry.
                    continuation.resume(false)
                    if (shouldRetry()) {
                        scheduleRetry()
                    }
                })
        // Counted before sending, so the error listener already includes this attempt: with
        // config.version 2, failures at attempts 1 and 2 retry and the third failure stops,
        // allowing three requests in total.
        attempts++
        networkManager.execute(request)
    }
}
