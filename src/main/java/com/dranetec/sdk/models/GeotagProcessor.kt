/*
 * Records geotags that the host app asks for, stores each one in the local database and uploads
 * the stored ones to the service in batches. createGeotag checks the service state to build a
 * success or failure result, then sendEvent saves a Geotag carrying that outcome and runs one send
 * pass under a mutex: read up to 100 stored rows, post them, delete those rows on success, or
 * register a one-shot connectivity listener when the request reports no connection. That listener,
 * a broadcast receiver below API 24 and a default network callback from API 24, starts a pass over
 * stored events and then unregisters itself. Database work runs in the compute scope and each pass
 * in the background scope, bridged to suspend functions with suspendCoroutine.
 */
package com.dranetec.sdk.models

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.util.Pair
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.dranetec.sdk.GeotagFactory
import com.dranetec.sdk.GeotagResult
import com.dranetec.sdk.config.SdkConfig
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.logging.LogTag
import com.dranetec.sdk.logging.LogTagSet
import com.dranetec.sdk.logging.Logger
import com.dranetec.sdk.network.AuthorizedNetworkManager
import com.dranetec.sdk.network.RequestConfig
import com.dranetec.sdk.prefs.db.DatabaseHelper
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.utils.AppScopes
import com.dranetec.sdk.utils.StaticUtilsAdapter
import com.dranetec.sdk.account.AccountRepository
import com.android.volley.NoConnectionError
import com.google.gson.JsonObject
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Custom Event Processor
 *
 * Main purpose is to track the Custom Events on device and send Custom Events to service
 */
internal class GeotagProcessor(
    val context: Context,
    private val networkManager: AuthorizedNetworkManager,
    private val config: SdkConfig,
    private val accountRepository: AccountRepository,
    private val gson: Gson,
    val dbHelper: DatabaseHelper,
    private val sdkServiceState: SdkServiceState
) {

    /**
     * Created lazily by getNetworkCallback and reused for every later retry registration on API 24
     * and up.
     */
    private var sNetworkAvailabilityCallback: ConnectivityManager.NetworkCallback? = null

    /** Set while a retry waits for the network, so a failed send registers no second one. */
    @Volatile
    private var retryRegistered = false

    /** One pass at a time, so two passes never read and send the same stored batch. */
    private val sendMutex = Mutex()

    /**
     * A pass runs as soon as the processor is built, so events stored earlier are sent without
     * waiting for a new geotag; sendEvent(null) saves nothing first.
     */
    init {
        // send all saved events to server
        sendAllStoredEvents()
    }

    /**
     * An empty id list resumes at once without launching a compute task; otherwise the coroutine
     * resumes only after the rows are deleted.
     */
    private suspend fun deleteGeotags(ids: List<Int>) = suspendCoroutine<Unit> {
        if (ids.isEmpty()) {
            it.resume(Unit)
            return@suspendCoroutine
        }
        AppScopes.instance.launchInComputeScope {
            DebugLog.d(TAG, "Delete geotags $ids")
            dbHelper.deleteGeotags(ids)
            it.resume(Unit)
        }
    }

    /**
     * Outcome of one upload. Only NO_CONNECTION schedules a retry; on FAILURE the rows stay stored
     * until some later pass sends them.
     */
    enum class NetworkResult {
        SUCCESS,
        FAILURE,
        NO_CONNECTION
    }

    /**
     * An empty batch resumes with SUCCESS without any request, so sendEvent still goes on to
     * deleteGeotags with the ids from the same fetch.
     */
    private suspend fun dispatchToNetwork(list: List<Geotag>) =
        suspendCoroutine<NetworkResult> { continuation ->
            if (list.isEmpty()) {
                DebugLog.d(TAG, "No geotags to send")
                continuation.resume(NetworkResult.SUCCESS)
                return@suspendCoroutine
            }

            val request = RequestConfig.forGeotags(
                TAG,
                config.eventConfig.customEventsUrl,
                accountRepository.getDeviceId(),
                list,
                gson,
                Response.Listener<JsonObject> { response: JsonObject? ->
                    DebugLog.d(TAG, "Got geotags response $response")
                    continuation.resume(NetworkResult.SUCCESS)
                },
                Response.ErrorListener { error: VolleyError ->
                    DebugLog.w(TAG, "Failed to send geotags", error)
                    // Only NoConnectionError counts as NO_CONNECTION, which registers a retry on
                    // network availability. Any other error just logs here and waits for a later
                    // send.
                    val result = if (error is NoConnectionError) {
                        NetworkResult.NO_CONNECTION
                    } else {
                        NetworkResult.FAILURE
                    }
                    continuation.resume(result)
                }
            )
            // If no request could be built, the pass ends as FAILURE and nothing is queued or
            // logged as sent.
            if (request == null) {
                continuation.resume(NetworkResult.FAILURE)
            } else {
                // The request is only queued here; the coroutine resumes later from the success or
                // error listener. The log entry below is written right after queuing, before the
                // outcome is known.
                networkManager.execute(request)
                // Combine the log tags
                val tags = LogTagSet(GeotagProcessor::class.java)
                tags.addTag(LogTag.json)
                tags.addTag(LogTag.geotag)
                // Log the request
                val logMap = mapOf("id" to "geotag_events_sent", "geotags" to list)
                Logger.INSTANCE.log(logMap, tags)
            }
        }

    /**
     * Returns the stored geotags paired with their row ids, at most CUSTOM_EVENTS_BATCH_SIZE of
     * them, so one pass sends at most 100 rows and the rest wait for later passes.
     */
    private suspend fun fetchFromDatabase(dbHelper: DatabaseHelper) =
        suspendCoroutine<Pair<List<Geotag>, List<Int>>> {
            AppScopes.instance.launchInComputeScope {
                it.resume(
                    dbHelper.getGeotags(
                        CUSTOM_EVENTS_BATCH_SIZE
                    )
                )
            }
        }

    /**
     * NetworkCallback and registerDefaultNetworkCallback need API 24, and this is called only from
     * the API 24 branch of scheduleRetryOnNetworkAvailability.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private fun getNetworkCallback(connectivityManager: ConnectivityManager): ConnectivityManager.NetworkCallback {
        if (sNetworkAvailabilityCallback == null) {
            sNetworkAvailabilityCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    DebugLog.d(TAG, "Network availability notification received")
                    sendAllStoredEvents()
                    // The callback unregisters itself after the first available network, so one
                    // connectivity change starts one pass; clearing retryRegistered then lets a
                    // later NO_CONNECTION register it again.
                    connectivityManager.unregisterNetworkCallback(this)
                    retryRegistered = false
                }
            }
        }
        return sNetworkAvailabilityCallback!!
    }

    private suspend fun saveToDatabase(geotag: Geotag) = suspendCoroutine<Unit> {
        AppScopes.instance.launchInComputeScope {
            dbHelper.addGeotag(geotag)
            it.resume(Unit)
        }
    }

    /**
     * retryRegistered keeps at most one listener registered: if two passes both end with
     * NO_CONNECTION, the second call returns at the first check.
     */
    internal fun scheduleRetryOnNetworkAvailability(context: Context) {
        if (retryRegistered) return
        retryRegistered = true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val intentFilter = IntentFilter()
                .apply {
                    addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                }
            val receiver: BroadcastReceiver = NetworkStatusReceiver()
            // The receiver is registered on the processor's own context, while the context
            // parameter is used only to get the ConnectivityManager in the other branch.
            this.context.registerReceiver(receiver, intentFilter)
        } else {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.registerDefaultNetworkCallback(
                getNetworkCallback(
                    connectivityManager
                )
            )
        }
    }

    /**
     * Passing null skips the save step, so the pass only uploads what is already stored.
     */
    private fun sendAllStoredEvents() {
        sendEvent(null)
    }

    private fun sendEvent(geotag: Geotag?) {
        // The new geotag is saved before the lock is taken, so the row is sent by whichever later
        // pass fetches it.
        AppScopes.instance.launchInBackgroundScope {
            geotag?.let {
                Logger.INSTANCE.debug("sending geotag $it", LogTagSet(this::class.java).apply { addTag(LogTag.geotag) })
                saveToDatabase(it)
            }
            // The lock covers fetch, send and delete together, so a second pass cannot read rows
            // that the first is still sending and upload them twice.
            sendMutex.withLock {
                val pair = fetchFromDatabase(dbHelper)

                when (dispatchToNetwork(pair.first)) {
                    NetworkResult.SUCCESS -> {
                        // Only ids fetched in this pass are deleted, so rows saved during the
                        // request stay for a later pass.
                        deleteGeotags(pair.second)
                    }
                    NetworkResult.NO_CONNECTION -> {
                        scheduleRetryOnNetworkAvailability(context)
                    }
                    NetworkResult.FAILURE -> {
                        DebugLog.w(TAG, "Failed to send geotags")
                    }
                }
            }
        }
    }

    /**
     * The checks run in order and the first match decides the failure, e.g. tracking off with no
     * location permission reports NOT_TRACKING. Every call, success or failure, queues a Geotag
     * for upload, with the id set only on success and the reason name only on failure.
     */
    fun createGeotag(eventData: Map<String, Any>, location: GeoJSONLocation?): GeotagResult {
        // Read once so that the checks and the stored Geotag use the same location snapshot.
        val sdkLocation = sdkServiceState.getLocation()
        val result = when {
            sdkServiceState.isNotTracking ->
                GeotagFactory.failure(GeotagResult.Failure.Reason.NOT_TRACKING)

            !sdkServiceState.hasLocationPermission() ->
                GeotagFactory.failure(GeotagResult.Failure.Reason.MISSING_LOCATION_PERMISSION)

            !sdkServiceState.isActivityEnabled() ->
                GeotagFactory.failure(GeotagResult.Failure.Reason.MISSING_ACTIVITY_PERMISSION)

            !sdkServiceState.isLocationProviderEnabled() ->
                GeotagFactory.failure(GeotagResult.Failure.Reason.LOCATION_SERVICE_DISABLED)

            // This case must stay above the next: a null location while start is in progress
            // reports START_HAS_NOT_FINISHED, and a null location otherwise reports NO_GPS_SIGNAL.
            sdkLocation == null && sdkServiceState.isStartInProgress ->
                GeotagFactory.failure(GeotagResult.Failure.Reason.START_HAS_NOT_FINISHED)

            sdkLocation == null || sdkServiceState.isGpsStuck ->
                GeotagFactory.failure(GeotagResult.Failure.Reason.NO_GPS_SIGNAL)

            sdkServiceState.isLocationStale(StaticUtilsAdapter.shared.currentTimeMillis()) ->
                GeotagFactory.failure(GeotagResult.Failure.Reason.RESTART_REQUIRED)

            else ->
                GeotagFactory.success(sdkLocation, location)
        }
        val geotagId = (result as? GeotagResult.Success)?.value
        val failureReason = (result as? GeotagResult.Failure)?.reason?.name
        // The accuracy is truncated to an Int, e.g. 7.8 becomes 7, and is null when there is no
        // SDK location.
        sendEvent(
            Geotag(
                eventData,
                null,
                location,
                sdkLocation,
                geotagId,
                failureReason,
                sdkLocation?.asAndroidLocation()?.accuracy?.toInt()
            )
        )
        return result
    }

    /**
     * Retry path below API 24. Broadcasts received while the internet is disconnected are ignored,
     * so the receiver stays registered until a connected broadcast arrives.
     */
    private inner class NetworkStatusReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            if (StaticUtilsAdapter.shared.isInternetDisconnected(
                    context
                )
            ) return
            val action = intent.action
            if (action != null && action == ConnectivityManager.CONNECTIVITY_ACTION) {
                DebugLog.d(TAG, "Received connectivity change broadcast")
                sendAllStoredEvents()
                // It unregisters after the first connected broadcast and clears the flag, so the
                // next NO_CONNECTION registers a fresh receiver.
                context.unregisterReceiver(this)
                retryRegistered = false
            }
        }
    }

    companion object {
        /**
         * Upper bound on the number of rows read and sent in one pass.
         */
        private const val CUSTOM_EVENTS_BATCH_SIZE = 100
        private const val TAG = "GeotagProcessor"
    }

}
