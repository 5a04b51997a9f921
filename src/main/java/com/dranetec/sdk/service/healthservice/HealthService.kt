/*
 * Keeps the SDK's health reporting running. start registers this object on the EventBus and with
 * the receivers, opens a session, and queues a start event. If an earlier session left a
 * lastActive record, it first queues an outage event built from the last process exit. It then
 * checks permissions, the location provider and the battery, and starts a sync loop that
 * reschedules itself until stop cancels the HEALTHCHECK tasks. The subscribers turn battery,
 * location, shutdown, restart and visibility events into health events on eventsQueue, reading and
 * updating the charging and low-battery flags held in sdkState.
 */
package com.dranetec.sdk.service.healthservice

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.dranetec.sdk.config.SdkConfig
import com.dranetec.sdk.events.LocationUnavailableEvent
import com.dranetec.sdk.events.RestartRequiredEvent
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.logging.LogTag
import com.dranetec.sdk.logging.LogTagSet
import com.dranetec.sdk.logging.Logger
import com.dranetec.sdk.models.Event
import com.dranetec.sdk.models.HealthData
import com.dranetec.sdk.permissions.PermissionStatus
import com.dranetec.sdk.permissions.PermissionCheckKt.isPermissionGranted
import com.dranetec.sdk.service.EventsQueue
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.service.events.BatteryEvent
import com.dranetec.sdk.service.events.OsShutdownEvent
import com.dranetec.sdk.service.events.OtherHealthChangeEvent
import com.dranetec.sdk.service.health.receivers.RegistrationManager
import com.dranetec.sdk.service.health.receivers.VisibilityTransitionEvent
import com.dranetec.sdk.service.scheduler.Scheduler
import com.dranetec.sdk.service.sync.SyncTrigger
import com.dranetec.sdk.service.sync.SyncTriggerHandler
import com.dranetec.sdk.utils.ApplicationScope
import com.dranetec.sdk.utils.StaticUtilsAdapter
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Every health event goes out through eventsQueue. Sync timing goes through scheduler under the
 * HEALTHCHECK task type, so stop can cancel it with one call.
 */
internal class HealthService(
    private val context: Context,
    private val config: SdkConfig,
    private val eventsQueue: EventsQueue,
    private val sdkState: SdkServiceState,
    private val registrationManager: RegistrationManager,
    private val scheduler: Scheduler,
    private val syncService: SyncTriggerHandler
) {

    companion object {
        internal const val TAG = "HealthService"

        /**
         * One step of the sync loop. It picks the trigger from the low-battery flag, hands it to
         * syncService, and then schedules itself again. The next interval comes from config in
         * seconds and is converted to milliseconds, so an interval of 900 gives a delay of 900000.
         * The loop ends only when the HEALTHCHECK tasks are cancelled.
         */
        private fun runSyncStep(service: HealthService) {
            val trigger = if (service.sdkState.isLowBattery) {
                SyncTrigger.PERIODIC_WHILE_TRACKING_ON_LOW_BATTERY
            } else {
                SyncTrigger.PERIODIC_WHILE_TRACKING
            }
            DebugLog.d(TAG, "Kicking off sync step for trigger $trigger")
            service.syncService.handle(trigger)
            service.scheduleSync(
                (if (service.sdkState.isLowBattery) {
                    service.config.syncConfig.syncWhileTrackingIntervalOnLowBattery
                } else {
                    service.config.syncConfig.syncWhileTrackingInterval
                }).run { TimeUnit.SECONDS.toMillis(this.toLong()) }
            )
        }
    }

    private val eventFactory = ApplicationScope.INSTANCE.eventFactory
    /**
     * Every schedule call passes this one Runnable instance.
     */
    private val syncRunnable = Runnable { runSyncStep(this) }
    /**
     * Guards start against a second registration. stop sends its outage event and unregisters only
     * while this is true.
     */
    private var running: Boolean = false
    /**
     * Computed once per start and read by onVisibilityTransition.
     */
    private var needsBackgroundLocationCheck = false

    fun start(startEvent: StartEvent) {
        // A repeated start returns here before EventBus.register, which throws if the same
        // subscriber is registered twice.
        if (running) {
            Logger.INSTANCE.log(
                "startService called, but service is already running",
                LogTagSet(HealthService::class.java)
            )
            return
        }

        Logger.INSTANCE.log(
            "started health service with $startEvent",
            LogTagSet(HealthService::class.java)
        )

        // True only on Android 11 (R) or later, when the process is below STARTED and background
        // location is not granted.
        needsBackgroundLocationCheck = run {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && isInBackground()
                    && !isPermissionGranted(context, ACCESS_BACKGROUND_LOCATION)
        }

        EventBus.getDefault().register(this)
        registrationManager.registerReceivers()

        // The timestamp returned by the new session stamps the start event.
        val now = sdkState.startSession()
        // Each start reason maps to a category and hint. Any reason not listed is reported as
        // "sdk.restarted.by_user".
        val healthEvent = when (startEvent.reason) {
            StartReason.BOOT -> {
                eventFactory.getHealthEventForTime(
                    "resumption.software",
                    "sdk.restarted.by_os_reboot",
                    now
                )
            }
            StartReason.SYNC -> {
                eventFactory.getHealthEventForTime("resumption.started", "settings.start", now)
            }
            StartReason.PUSH -> {
                eventFactory.getHealthEventForTime("resumption.started", "push.start", now)
            }
            StartReason.SDK_API -> {
                eventFactory.getHealthEventForTime("resumption.started", "tracking.resumed", now)
            }
            else -> {
                eventFactory.getHealthEventForTime(
                    "resumption.software",
                    "sdk.restarted.by_user",
                    now
                )
            }
        }

        // With a lastActive record, an outage.software event is queued ahead of the start event.
        // Its time comes from the exit record, or from lastActive when the exit record gives none,
        // as it does before Android 11.
        val events: List<Event> = startEvent.lastActive?.let {
            Logger.INSTANCE.debug(
                "received L0 service restarted event for last active ${it.timestamp}",
                LogTagSet(HealthService::class.java)
            )

            val exitParams = reportProcessExit()
            listOf(
                eventFactory.getHealthEventForTime(
                    "outage.software",
                    exitParams.timestamp ?: it.timestamp,
                    exitParams.reason,
                    exitParams.description
                ),
                healthEvent
            )
        } ?: listOf(healthEvent)
        // The list order puts the outage before the resumption when both are present.
        eventsQueue.sendEvents(events)

        // Set only after the start events are queued and before the follow-up checks, so stop
        // called from here on will report an outage.
        running = true

        // The follow-ups run in order: a permission diff, a lastAlive stamp, a location provider
        // check, a battery check, and then the first sync step with zero delay.
        checkPermissionChanges()
        sdkState.setLastAlive(StaticUtilsAdapter.shared.currentTimeMillis())
        // A null event is passed because the handler reads the current provider state itself and
        // ignores its argument.
        onLocationSettingsChangedEvent(null)
        checkBatteryState()
        scheduleSync(0)
    }

    // Derives the kill reason from the most recent recorded process exit and logs it.
    private fun reportProcessExit(): ExitParams {
        // Kept outside the version branch so the log below can report the raw OS reason.
        var lastExitInfo: ApplicationExitInfo? = null
        // Before Android 11 there is no exit history, so only the generic reason is returned, with
        // a null timestamp and description.
        val exitParams = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ExitParams(null, "sdk.killed", null)
        } else {
            var reason = "sdk.killed"
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // pid 0 selects any process of this package and maxNum 1 keeps only the latest record.
            // An empty history yields null, which keeps "sdk.killed" and null fields.
            activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 1)
                .firstOrNull().also { exitInfo ->
                    lastExitInfo = exitInfo
                    when (exitInfo?.reason) {
                        ApplicationExitInfo.REASON_LOW_MEMORY -> {
                            reason = "sdk.killed.by_low_memory"
                        }
                        ApplicationExitInfo.REASON_ANR -> {
                            reason = "sdk.killed.anr"
                        }
                        ApplicationExitInfo.REASON_CRASH,
                        ApplicationExitInfo.REASON_CRASH_NATIVE,
                        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> {
                            reason = "sdk.killed.crash"
                        }
                        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> {
                            reason = "sdk.killed.by_permissions.location"
                        }
                        ApplicationExitInfo.REASON_USER_REQUESTED,
                        ApplicationExitInfo.REASON_USER_STOPPED -> {
                            reason = "sdk.killed.by_user"
                            // A user stop also clears the whitelisting-shown flag. REASON_OTHER
                            // clears it too but keeps the generic reason.
                            sdkState.setWhitelistingShown(false)
                        }
                        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> {
                            reason = "sdk.killed.excessive_resource_usage"
                        }
                        ApplicationExitInfo.REASON_OTHER -> {
                            sdkState.setWhitelistingShown(false)
                        }
                    }
            }.let {
                ExitParams(
                    it?.timestamp,
                    reason,
                    it?.description
                )
            }
        }

        // os_reason is the raw ApplicationExitInfo code, "unavailable" before Android 11, or null
        // when there is no record.
        val logMap = mapOf(
            "id" to "sdk_killed_exit_parameters",
            "os_reason" to if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                "unavailable"
            } else {
                lastExitInfo?.reason
            },
            "exit_params" to exitParams
        )
        Logger.INSTANCE.warn(logMap, LogTagSet(ExitParams::class.java).apply { addTag(LogTag.json) })
        return exitParams
    }

    fun stop(reason: String) {
        DebugLog.i(TAG, "stopping health service")
        // The outage event and unregistering happen only once per running session. The scheduled
        // tasks are cancelled even when the service was not running.
        if (running) {
            val event: Event = eventFactory.getHealthEvent("outage.stopped", reason)

            eventsQueue.sendEvents(listOf(event))
            running = false

            EventBus.getDefault().unregister(this)
            registrationManager.unregisterReceivers()
        }
        scheduler.cancelAll(Scheduler.TaskType.HEALTHCHECK)
    }

    private fun isInBackground(): Boolean {
        // The process counts as in the background whenever its lifecycle is below STARTED,
        // including CREATED before any activity has started.
        return !ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    private fun checkPermissionChanges() {
        val permissionStatus = PermissionStatus(sdkState, context)
        DebugLog.d(TAG, "Running in foreground ${permissionStatus.isLifecycleStarted}")
        // A mismatch between the live permissions and those stored in sdkState is reported as a
        // health event before the stored values are synced.
        if (permissionStatus.isPermissionStateMismatched) {
            DebugLog.d(TAG, "Recognized L0 permission change event")
            eventsQueue.sendEvents(listOf(
                eventFactory.getHealthEvent(
                    permissionStatus.getResumptionStatusKey(),
                    permissionStatus.permissionStatusKey
                )
            ))
        }
        permissionStatus.syncWithSdkState()
        // Checked again after syncWithSdkState. The provider event is posted only if a mismatch
        // remains after syncing, and it reaches onLocationSettingsChangedEvent here because this
        // object is registered.
        if (permissionStatus.isPermissionStateMismatched) {
            val eventType = if (permissionStatus.isLocationPermissionGranted)
                "LOCATION_PRODIVER_ENABLED" else "LOCATION_PROVIDER_DISABLED"
            EventBus.getDefault().post(LocationProviderEvent(eventType))
        }
    }

    private fun isPowerSaveModeChange(action: String): Boolean {
        return PowerManager.ACTION_POWER_SAVE_MODE_CHANGED == action
    }

    /**
     * The delay is in milliseconds, with 0 used at start.
     */
    private fun scheduleSync(timeDelay: Long) {
        DebugLog.d(TAG, "Scheduling sync with delay $timeDelay")
        scheduler.schedule(syncRunnable, timeDelay, Scheduler.TaskType.HEALTHCHECK)
    }

    @Subscribe
    fun onBatteryEvent(batteryEvent: BatteryEvent) {
        val eventType = batteryEvent.eventType
        DebugLog.d(TAG, "Received battery event in health service : $eventType")
        // Nothing is reported and no flags change while the SDK is not tracking.
        if (sdkState.isNotTracking) {
            return
        }
        // The default hint comes from the hints map and may be null for unlisted actions. It is
        // passed on as is.
        var actionType: String? = BatteryEvent.hints[eventType]
        when (eventType) {
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_POWER_DISCONNECTED -> {
                // A power change also re-reads the battery status, where 1 means low, so the low
                // flag stays current while plugged events arrive.
                sdkState.isCharging = eventType == Intent.ACTION_POWER_CONNECTED
                val isLowBattery =
                    StaticUtilsAdapter.shared.getBatteryStatus(context) == 1
                sdkState.isLowBattery = isLowBattery
                // When unplugged, the hint becomes the low or okay hint. For example, unplugging
                // with status 1 reports the ACTION_BATTERY_LOW hint instead of the disconnect
                // hint.
                if (eventType == Intent.ACTION_POWER_DISCONNECTED) {
                    actionType = BatteryEvent.hints[if (sdkState.isLowBattery)
                        Intent.ACTION_BATTERY_LOW else Intent.ACTION_BATTERY_OKAY]
                }
            }
            Intent.ACTION_BATTERY_LOW,
            Intent.ACTION_BATTERY_OKAY -> {
                sdkState.isLowBattery = eventType == Intent.ACTION_BATTERY_LOW
            }
            else -> {
                if (isPowerSaveModeChange(eventType))
                    // For example, a power-save change with saver on gives
                    // "battery.power_saving_mode_enabled".
                    actionType = String.format("battery.power_saving_mode_%s",
                        if (StaticUtilsAdapter.shared.isPowerSaveMode(context)) "enabled" else "disabled")
            }
        }

        val event = eventFactory.getHealthEvent("status.update", actionType)
        eventsQueue.sendEvents(listOf(event))
    }

    // A state of 0 is unknown and reports nothing; 1 means the flag is set, anything else means it is not.
    private fun checkBatteryState() {
        // At most one charging event and one battery event are added. Each is added only when the
        // reading differs from sdkState, which is then updated so a repeat check stays silent.
        val events = ArrayList<Event>(3)

        when (StaticUtilsAdapter.shared.getPluggedState(context)) {
            0 -> {
            }
            1 -> {
                val isCharging = true
                // For example, a plugged state of 1 while sdkState says not charging adds
                // "battery.charging" and sets the flag to true.
                if (sdkState.isCharging != isCharging) {
                    val event = eventFactory.getHealthEvent("status.update",
                        if (isCharging) "battery.charging" else "battery.discharging"
                    )
                    events.add(event)
                    sdkState.isCharging = isCharging
                }
            }
            else -> {
                val isCharging = false
                if (sdkState.isCharging != isCharging) {
                    val event = eventFactory.getHealthEvent("status.update",
                        if (isCharging) "battery.charging" else "battery.discharging"
                    )
                    events.add(event)
                    sdkState.isCharging = isCharging
                }
            }
        }

        when (StaticUtilsAdapter.shared.getBatteryStatus(context)) {
            0 -> {
            }
            1 -> {
                val isLowBattery = true
                if (isLowBattery != sdkState.isLowBattery) {
                    val event = eventFactory.getHealthEvent("status.update",
                        if (isLowBattery) "battery.low" else "battery.back_to_normal"
                    )
                    events.add(event)
                    sdkState.isLowBattery = isLowBattery
                }
            }
            else -> {
                val isLowBattery = false
                if (isLowBattery != sdkState.isLowBattery) {
                    val event = eventFactory.getHealthEvent("status.update",
                        if (isLowBattery) "battery.low" else "battery.back_to_normal"
                    )
                    events.add(event)
                    sdkState.isLowBattery = isLowBattery
                }
            }
        }

        // The list may be empty when nothing changed or both readings were 0.
        eventsQueue.sendEvents(events)
    }

    @Subscribe
    fun onLocationSettingsChangedEvent(event: LocationProviderEvent?) {
        DebugLog.d(TAG, "Received Location settings change event in health service")
        val enabled: Boolean = StaticUtilsAdapter.shared.isLocationEnabled(context)
        // An event is sent only when updateLocationProviderEnabled returns true for the current
        // reading.
        if (sdkState.updateLocationProviderEnabled(enabled)) {
            val healthEvent: Event = if (enabled) {
                DebugLog.d(TAG, "Received L0 location provider enabled event")
                eventFactory.getHealthEvent("resumption.granted", "location.enabled")
            } else {
                DebugLog.d(TAG, "Received L0 location provider disabled event")
                eventFactory.getHealthEvent("outage.disabled", "location.disabled")
            }

            eventsQueue.sendEvents(listOf(healthEvent))
        }
    }

    @Subscribe
    fun onLocationUpdateDelay(event: LocationUnavailableEvent) {
        DebugLog.d(
            TAG,
            (if (event.locationEnabled) "L0 location available on " else "L0 location unavailable on ")
                    + event.timestamp
        )
    }

    @Subscribe
    fun onRestartRequired(event: RestartRequiredEvent) {
        // Unlike most handlers, this one does not check the tracking state.
        val healthEvent: Event = "outage.software".let { eventType ->
            eventFactory.getHealthEvent(eventType, "restart.required")
        }

        eventsQueue.sendEvents(listOf(healthEvent))
    }

    /**
     * Being sticky, this handler is also called when the service registers after the event was
     * posted.
     */
    @Subscribe(sticky = true)
    fun onOsShutdownEvent(osShutdownEvent: OsShutdownEvent) {
        val eventType = osShutdownEvent.eventType
        DebugLog.d(TAG, "Received bootEvent event in health service : $eventType")
        // The sticky event is removed only after it has been reported, so while the SDK is not
        // tracking it stays pending for a later registration.
        if (sdkState.isNotTracking) {
            return
        }
        val healthEvent: Event = eventFactory.getHealthEvent("outage.software", "sdk.killed.by_os_reboot")
        eventsQueue.sendEvents(listOf<Event>(healthEvent))
        EventBus.getDefault().removeStickyEvent(osShutdownEvent)
        // Marks the reboot in sdkState after the outage has been queued.
        sdkState.setInReboot(true)
    }

    @Subscribe(sticky = true)
    fun onOtherHealthChangeEvent(event: OtherHealthChangeEvent) {
        val eventType = event.eventType
        DebugLog.d(TAG, "Received other health change event in health service :$eventType")
        if (sdkState.isNotTracking) {
            return
        }

        // Event types missing from HINT_FOR_ACTIONS send nothing, but the sticky event is still
        // removed.
        val action: String? = HealthData.HINT_FOR_ACTIONS[eventType]
        action?.let {
            val healthEvent: Event = eventFactory.getHealthEvent("status.update", action)
            eventsQueue.sendEvents(listOf<Event>(healthEvent))
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe
    fun onVisibilityTransition(visibilityTransitionEvent: VisibilityTransitionEvent) {
        DebugLog.d(
            TAG,
            "On visibility transition: visible = ${visibilityTransitionEvent.visible}")

        // Acts only if the start-time flag was set and background location is still not granted at
        // the time of the transition.
        if (needsBackgroundLocationCheck
            && !isPermissionGranted(context, ACCESS_BACKGROUND_LOCATION)
        ) {
            val eventType: String
            val hintType: String
            // Becoming visible reports the while-in-use grant as a resumption. Going hidden
            // reports it as a background outage.
            if (visibilityTransitionEvent.visible) {
                eventType = "resumption.granted"
                hintType = "location.permission_granted_when_in_use"
            } else {
                eventType = "outage.denied"
                hintType = "location.permission_when_in_use_background"
            }
            val healthEvent: Event = eventFactory.getHealthEvent(eventType, hintType)

            eventsQueue.sendEvents(listOf<Event>(healthEvent))
        }
    }
}
