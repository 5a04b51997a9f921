/*
 * Stores events in the local database and uploads them in batches of up to 100 to the configured
 * events URL. sendEvents saves events and then calls submitPendingEvents, which reads a batch and
 * passes it to sendEventBatch. sendEventBatch marks the batch ids as pending, builds and runs the
 * request, and logs the batch. onSuccess deletes the sent rows and reads the next batch. onError
 * releases the ids so a later trigger sends those rows again. pendingEventIds is shared by
 * coroutines and network callbacks. startService registers the listeners, and stopService removes
 * them after one last submission attempt.
 */
package com.dranetec.sdk.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Pair
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dranetec.sdk.account.AccountRepository
import com.dranetec.sdk.config.SdkConfig
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.logging.LogTag
import com.dranetec.sdk.logging.LogTagSet
import com.dranetec.sdk.logging.Logger
import com.dranetec.sdk.models.Event
import com.dranetec.sdk.models.HealthData
import com.dranetec.sdk.network.AuthorizedNetworkManager
import com.dranetec.sdk.network.RequestConfig
import com.dranetec.sdk.prefs.db.DatabaseHelper
import com.dranetec.sdk.utils.AppScopes
import com.dranetec.sdk.utils.StaticUtilsAdapter
import com.dranetec.sdk.utils.toJsonString
import java.util.concurrent.CopyOnWriteArraySet

class EventsQueue internal constructor(
        private val context: Context,
        private val sdkState: SdkServiceState,
        private val config: SdkConfig,
        private val networkManager: AuthorizedNetworkManager,
        private val accountRepository: AccountRepository,
        private val gson: Gson,
        private val dbHelper: DatabaseHelper): SdkServiceState.StateListener {

    // Ids of the events that are currently being sent
    private val pendingEventIds = CopyOnWriteArraySet<Int>()

    /**
     * Sends at most one batch per call; onSuccess calls this again until the table is empty, so a
     * large backlog drains batch by batch. Calls run one at a time, so a batch is read and marked
     * pending before another call reads.
     */
    @Synchronized
    private fun submitPendingEvents() {
        // When offline, stored events stay in the database until a later trigger, such as the
        // offline flag clearing.
        val isDisconnected = StaticUtilsAdapter.shared.isInternetDisconnected(context)
        if (isDisconnected) {
            DebugLog.w(TAG, "No internet connection, cancelling events submission")
            return
        }


        // Up to 100 stored events, given the ids that are already being sent
        val eventsData = dbHelper.getEvents(100, pendingEventIds)
        // The first list holds the events and the second holds their ids. An empty batch means no
        // request is made.
        if (eventsData.first.isNotEmpty()) {
            sendEventBatch(eventsData)
        }
    }

    /**
     * The returned closure is bound to this batch's ids. The rows are not deleted, so releasing
     * the ids lets a later call send them again. The last-alive time is updated even on failure.
     */
    private fun onError(eventIds: List<Int>) : (VolleyError) -> Unit = {
        volleyError ->
        DebugLog.w(TAG, "post events network request failed", volleyError)
            AppScopes.launchInComputeScope {
                pendingEventIds.removeAll(eventIds)
                val now = StaticUtilsAdapter.shared.currentTimeMillis()
                sdkState.setLastAlive(now)
                val response = StaticUtilsAdapter.shared.getResponseText(volleyError)
                if (response.contains("trial ended")) {
                    dbHelper.clearAll()
                }
            }
    }

    private fun onSuccess(eventIds: List<Int>): (JsonObject) -> Unit = {
        DebugLog.i(TAG, "post events network request succeeded ")
            AppScopes.launchInComputeScope {
                // Rows are deleted before their ids are released. In the other order, a concurrent
                // submitPendingEvents could still find the rows and exclude nothing, then send
                // them twice.
                dbHelper.deleteEvents(eventIds)
                pendingEventIds.removeAll(eventIds)
                sdkState.setLastAlive(StaticUtilsAdapter.shared.currentTimeMillis())
                val eventsCountInDB = dbHelper.getEventsCount()
                // This chains the batches. For example, 250 stored events go out as 100, 100 and
                // 50 over three successful responses.
                if (eventsCountInDB > 0L) {
                    DebugLog.i(TAG, "more events in db so starting transmission pipeline again")
                    submitPendingEvents()
                } else {
                    DebugLog.i(TAG, "no events in db so stopping transmission pipeline")
                }
            }
    }

    /**
     * Sends event to server
     *
     * @param eventsBatch - batch of events to be sent for upload
     */
    private fun sendEventBatch(eventsBatch: Pair<List<Event>, List<Int>>) {
        val eventUrl = config.getEventConfig().eventsUrl
        DebugLog.i(TAG, "executing network step for sending L1 event to server at $eventUrl")

        // The ids are marked pending before the request, so any concurrent read of the table skips
        // these rows.
        pendingEventIds.addAll(eventsBatch.second)

        val deviceId = accountRepository.getDeviceId()

        val listener = onSuccess(eventsBatch.second)
        val errorListener = onError(eventsBatch.second)

        // If forEvents returns null, no request exists. The ids are released so the rows can be
        // read again, and nothing is logged.
        val request = RequestConfig.forEvents("EventsQueue", eventUrl, deviceId, eventsBatch.first, { listener(it) }, { errorListener(it) }, gson)
                ?: run { pendingEventIds.removeAll(eventsBatch.second); return }

            networkManager.execute(request)

            // log json
            val eventsMap = mapOf("id" to "events_sent_to_l1", "events" to eventsBatch.first)

            Logger.INSTANCE.logWithChannel(eventsMap.toJsonString(), LogTagSet(EventsQueue::class.java).apply {
                addTag(LogTag.events)
                addTag(LogTag.json)
            })
            // log events

            for (event in eventsBatch.first) {
                val eventData = event.data
                // Health events whose value contains "outage" are logged at warn level, and all
                // others at debug.
                if (eventData is HealthData && eventData.value.contains("outage")) {
                    Logger.INSTANCE.warn(event.describe(), LogTagSet(EventsQueue::class.java).apply { addTag(LogTag.events) })
                } else {
                    Logger.INSTANCE.debug(event.describe(), LogTagSet(EventsQueue::class.java).apply { addTag(LogTag.events) })
                }
            }
        }

    override fun onStateChanged(sdkServiceState: SdkServiceState, changedKey: String) {
        // Only the is_offline key matters. Real connectivity is checked again instead of trusting
        // the stored flag.
        if ("is_offline" == changedKey) {
            val isOffline = StaticUtilsAdapter.shared.isInternetDisconnected(context)
            if (!isOffline) {
                submitPendingEvents()
            }
        }
    }

    fun sendEvents(events: List<Event>) {
        AppScopes.launchInComputeScope{
            dbHelper.addEvents(events)
            submitPendingEvents()
        }
    }

    /**
     * Network changes only write the offline flag. Submission follows through onStateChanged when
     * that key is reported.
     */
    private val connectivityCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = sdkState.setOffline(false)
        override fun onLost(network: Network) = sdkState.setOffline(true)
    }

    /**
     * The connectivity manager is looked up again on each access.
     */
    private val connectivityManager
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun startService() {
        sdkState.addListener(this)
        connectivityManager.registerDefaultNetworkCallback(connectivityCallback)
        AppScopes.launchInComputeScope {
            submitPendingEvents()
        }
    }

    /**
     * The last submission runs in a coroutine, so it may start after the listener has already been
     * removed below.
     */
    fun stopService() {
        AppScopes.launchInComputeScope {
            submitPendingEvents()
        }
        sdkState.removeListener(this)
        // Stop also runs when the queue was never started, and so never registered.
        runCatching { connectivityManager.unregisterNetworkCallback(connectivityCallback) }
    }

    companion object {
        private const val TAG = "EventsQueue"
    }

}
