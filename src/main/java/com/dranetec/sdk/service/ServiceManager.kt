/*
 * Keeps the three tracking services in step with SDK state. Construction registers the manager as
 * a state listener, builds the location, activity and health services from the factory, and
 * subscribes it to the default EventBus. A full start or stop runs under one mutex and flips
 * isStarted, while single state changes start or stop only the location or activity service. An
 * access-denied event stops everything from a coroutine, through the same path a pause uses.
 */
package com.dranetec.sdk.service

import android.content.Context
import com.dranetec.sdk.config.SdkConfig
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.network.AccessDeniedError
import com.dranetec.sdk.service.healthservice.StartEvent
import com.dranetec.sdk.service.scheduler.Scheduler
import com.dranetec.sdk.service.sync.SyncTriggerHandler
import com.dranetec.sdk.utils.AppScopes
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Creates the location, activity and health services, starts and stops them together, and reacts to
 * SDK state changes and access-denied events.
 */
internal class ServiceManager(
    context: Context,
    config: SdkConfig,
    private val sdkServiceState: SdkServiceState,
    private val eventsQueue: EventsQueue,
    scheduler: Scheduler,
    syncTriggerHandler: SyncTriggerHandler?,
    serviceFactory: ServiceFactory
) : SdkServiceState.StateListener {


    /**
     * Becomes true only after every start step in onTrackingStart has run; any stop path resets
     * it, so a later start runs again in full.
     */
    var isStarted = false
        private set

    /**
     * Serializes onTrackingStart and onTrackingStop so a start and a stop never interleave their
     * service calls.
     */
    private val mutex = Mutex()

    init {
        sdkServiceState.addListener(this)
    }

    private val locationService = serviceFactory.createLocationService(
        config, sdkServiceState, eventsQueue
    )

    private val activityService = serviceFactory.createActivityService(
        config, sdkServiceState, eventsQueue
    )

    /**
     * syncTriggerHandler must be non-null here; a null value makes construction throw a
     * NullPointerException.
     */
    private val healthService = serviceFactory.createHealthService(
        config, sdkServiceState, eventsQueue, scheduler, syncTriggerHandler!!
    )

    /**
     * Subscription comes after the services above are assigned, so an access-denied event
     * delivered right away finds them initialized.
     */
    init {
        EventBus.getDefault().register(this)
    }

    override fun onStateChanged(sdkServiceState: SdkServiceState, changedKey: String) {
        DebugLog.d(TAG, "onStateChanged for key $changedKey")
        // Starts location only when provider and permission are both on, and stops it when either
        // is off.
        if ("location_provider_enabled" == changedKey || "is_location_enabled" == changedKey) {
            when {
                sdkServiceState.isLocationProviderEnabled() && sdkServiceState.hasLocationPermission() -> locationService.start()
                !sdkServiceState.hasLocationPermission() || !sdkServiceState.isLocationProviderEnabled() -> locationService.stop()
                else -> {
                }
            }
        }
        // Activity follows isActivityEnabled directly, with no permission check, unlike location.
        if ("activity_enabled" == changedKey) {
            when (sdkServiceState.isActivityEnabled()) {
                true -> activityService.start()
                false -> activityService.stop()
            }
        }
    }

    suspend internal fun onTrackingPaused(reason: String) {
        DebugLog.d(TAG, "onTrackingPaused. Stopping services ")
        // A pause takes the full stop path, so resuming needs onTrackingStart again.
        onTrackingStop(reason)
    }

    suspend internal fun onTrackingStart(startEvent: StartEvent) {
        DebugLog.i(TAG, "Starting SDK services")
        mutex.withLock {
            // Checked inside the lock so two concurrent starts cannot both pass; the second
            // becomes a no-op.
            if (isStarted) {
                DebugLog.d(TAG, "Already started. Skipping")
                return
            }
            // Health starts first and unconditionally; location and activity join only if their
            // state allows it now, and later onStateChanged calls start them when that state
            // changes.
            healthService.start(startEvent)
            if (sdkServiceState.hasLocationPermission() && sdkServiceState.isLocationProviderEnabled()) {
                locationService.start()
            }
            if (sdkServiceState.isActivityEnabled()) {
                activityService.start()
            }
            eventsQueue.startService()
            sdkServiceState.rescheduleCheck()
            // If any step above throws, withLock releases the mutex and isStarted stays false.
            isStarted = true
        }
    }

    private suspend fun onTrackingStop(reason: String) {
        // Stops every service without checking isStarted, so it also runs when nothing was
        // started.
        mutex.withLock {
            locationService.stop()
            activityService.stop()
            healthService.stop(reason)
            eventsQueue.stopService()
            isStarted = false
        }
    }

    @Subscribe
    fun handleAccessDeniedEvent(event: AccessDeniedError) {
        // Launched as a coroutine because onTrackingStop suspends on the mutex and this EventBus
        // handler cannot.
        AppScopes.launchInComputeScope {
            DebugLog.d(TAG, "Received accessDenied events. Stopping services")
            onTrackingStop("access.denied")
        }
    }

    companion object {
        const val TAG = "ServiceManager"
    }
}
