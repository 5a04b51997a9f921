/*
 * Holds the tracking service's runtime state in memory and backs it with a PreferenceStore. Each
 * field is loaded lazily through asyncInit, and every setter updates memory first, then launches
 * the store write on the compute scope, so reads made right after a set already see the new value.
 * The class also detects outages: each fix or activity change reschedules a CHECK task on the
 * Scheduler. If that check fires with no fresh fix, an unavailable event is posted, the outage
 * start is recorded and a stuck-GPS check is armed, and the next fix ends the outage.
 * StateListeners hear about selected changes by key, and locationOrOutage folds the flags into
 * either the last location or a reason.
 */
package com.dranetec.sdk.service

import android.location.Location
import android.os.Build
import com.dranetec.sdk.LocationOrOutage
import com.dranetec.sdk.OutageReason
import com.dranetec.sdk.account.ConfigRepository
import com.dranetec.sdk.config.LocationConfig
import com.dranetec.sdk.events.LocationUnavailableEvent
import com.dranetec.sdk.events.RestartRequiredEvent
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.models.ActivityType
import com.dranetec.sdk.models.GeoJSONLocation
import com.dranetec.sdk.prefs.PreferenceStore
import com.dranetec.sdk.service.scheduler.NotificationState
import com.dranetec.sdk.service.scheduler.Scheduler
import com.dranetec.sdk.service.scheduler.Scheduler.TaskType
import com.dranetec.sdk.utils.AppScopes
import com.dranetec.sdk.utils.ApplicationScope
import com.dranetec.sdk.utils.StaticUtilsAdapter
import com.dranetec.sdk.utils.asyncInit
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArraySet
import com.dranetec.sdk.service.DefaultValues.NONE
import com.dranetec.sdk.service.TimeUtilsKt.secondsToMillis

/**
 * Every time comparison in this class reads the clock through StaticUtilsAdapter, so all of them
 * share one time source.
 */
private fun currentTimeMillis() = StaticUtilsAdapter.shared.currentTimeMillis()

class SdkServiceState(
    private val dataStore: PreferenceStore,
    private val timedScheduler: Scheduler,
    private val configRepository: ConfigRepository
) {
    // Kept as a string rather than a long, and parsed with toLong on first read; a missing key
    // falls back to NONE's string form. setLastAlive writes it back as a string in the same way.
    private var _lastAlive by asyncInit { (dataStore.getString("last_checked_time", null) ?: NONE.toString()).toLong() }

    private var _lastLocationUpdateTime by asyncInit { dataStore.getLong("last_known_location_time", 0L) }

    private var _whitelisted by asyncInit { dataStore.getBoolean("whitelisting_shown", false) }

    private var _isInReboot by asyncInit { dataStore.getBoolean("in_reboot", false) }

    private var _isTracking by asyncInit { dataStore.getBoolean("is_tracking_on", false) }

    // The provider, permission, activity and background-start flags default to true, so before
    // anything is stored locationOrOutage reports none of them as an outage reason.
    private var _isLocationProviderEnabled by asyncInit { dataStore.getBoolean("location_provider_enabled", true) }

    private var _hasLocationPermission by asyncInit { dataStore.getBoolean("is_location_enabled", true) }

    private var _isActivityEnabled by asyncInit { dataStore.getBoolean("activity_enabled", true) }

    private var _canStartFromBackground by asyncInit { dataStore.getBoolean("can_start_from_background", true) }

    private var _isInForeground by asyncInit { dataStore.getBoolean("is_in_foreground", false) }

    private var _isBackgroundLocationPermissionRequired by asyncInit { dataStore.getBoolean("ask_background_location", true) }

    // Charging and low-battery values are stored as ints through readBooleanValue and
    // storeBooleanValue, and a missing key maps to false here.
    private var _isCharging by asyncInit { readBooleanValue("is_battery_charging") ?: false }

    private var _isLowBattery by asyncInit { readBooleanValue("is_low_battery") ?: false }

    // A value of -1 means no session; resetSession writes it back. While it is -1,
    // isStartInProgress stays false for any non-negative fix time.
    private var _sessionStart by asyncInit { dataStore.getLong("tracking_session_started", -1L) }

    private var _lastSyncTime by asyncInit { dataStore.getLong("last_sync_time", 0L) }

    private var _currentConfigId: String? by asyncInit { dataStore.getString("current_config_id", null) }

    private var _stopIntentTime by asyncInit { dataStore.getString("last_stop_event_timestamp", null) ?: "1999-09-20T20:00:00.000Z" }

    private var _startIntentTime by asyncInit { dataStore.getString("last_start_event_timestamp", null) ?: "1999-09-20T20:00:00.000Z" }

    // A missing key or a parse failure both end as null through runCatching, so stored JSON that
    // cannot be parsed reads the same as having no location.
    private var _location by asyncInit {
        runCatching {
            ApplicationScope.INSTANCE.gson.fromJson(
                dataStore.getString("last_location", null), GeoJSONLocation::class.java
            )
        }.getOrNull()
    }

    val notificationState = NotificationState(dataStore)

    // The config is looked up again on every access, so a new config id affects the next interval
    // computation without any extra step.
    private val locationConfig: LocationConfig get() = configRepository.getConfig(getCurrentConfigId() ?: "").locationConfig

    // CopyOnWriteArraySet lets a listener add or remove listeners while notifyListeners is
    // iterating, and it rejects duplicate registrations.
    private val listeners = CopyOnWriteArraySet<StateListener>()

    private var lastActivity: ActivityType = ActivityType.unknown
        private set

    // Non-null only during an outage. checkActivitiesStale sets it and the next fix in
    // setLastLocationUpdateTime clears it. It is held only in memory.
    private var outageStartTime: Long? = null

    // Activities seen during the current outage. hasMovingActivities reads them to decide whether
    // GPS is stuck.
    private val activityHistory = ArrayList<ActivityType>()

    // One Runnable instance serves every CHECK task this class schedules.
    private val activityCheck = Runnable { checkActivitiesStale() }

    var isReady = StaticUtilsAdapter.defaultReadyState()
        set(value) {
            field = value
        }

    // Returns false when the listener is already registered.
    fun addListener(listener: StateListener): Boolean {
        return listeners.add(listener)
    }

    fun isWhitelisted(): Boolean {
        return _whitelisted
    }

    // Listeners read the new value from memory; the store write follows later on the compute
    // scope.
    fun setActivityEnabled(isActivityEnabled: Boolean) {
        _isActivityEnabled = isActivityEnabled
        notifyListeners("activity_enabled")
        AppScopes.instance.launchInComputeScope {
            dataStore.putBoolean("activity_enabled", isActivityEnabled)
        }
    }

    fun removeListener(listener: StateListener): Boolean {
        return listeners.remove(listener)
    }

    fun setCanStartFromBackground(canStartFromBackground: Boolean) {
        // The store is written only when the value changes, and listeners are never notified for
        // this key.
        val canStartFromBackgroundChanged = canStartFromBackground != _canStartFromBackground
        _canStartFromBackground = canStartFromBackground
        if(canStartFromBackgroundChanged) AppScopes.instance.launchInComputeScope {
            dataStore.putBoolean(
                "can_start_from_background", canStartFromBackground
            )
        }
    }

    fun isBackgroundLocationRequired(): Boolean {
        return _isBackgroundLocationPermissionRequired
    }

    fun canStartFromBackground(): Boolean {
        // Below Android 11 (API R) starting from the background counts as allowed whatever the
        // stored flag says.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || _canStartFromBackground
    }

    /**
     * Memory is reset at once, so work that follows (the new account's first sync) never sees the
     * dropped state; key removal runs later on the compute scope. "last_checked_time" appears in
     * two key sets, and clearing it twice is harmless.
     */
    fun dropState() {
        resetState()
        AppScopes.instance.launchInComputeScope {
            dataStore.clearKeys(TRACKING_STATE_KEYS)
            dataStore.clearKeys(BATTERY_STATE_KEYS)
            dataStore.clearKeys(SERVICE_CLEAN_STATE_KEYS)
            dataStore.clearKeys(TIME_STATE_KEYS)
        }
    }

    fun getActivity(): ActivityType {
        return lastActivity
    }

    var isCharging: Boolean
        get() = _isCharging
        set(isCharging) {
        _isCharging = isCharging
        AppScopes.instance.launchInComputeScope {
            storeBooleanValue("is_battery_charging", isCharging)
        }
    }

    fun getLastAlive(): Long = _lastAlive

    fun setLastAlive(lastAlive: Long) {
        _lastAlive = lastAlive
        AppScopes.instance.launchInComputeScope {
            dataStore.putString("last_checked_time", lastAlive.toString())
        }
    }

    fun getLastLocationUpdateTime(): Long {
        return _lastLocationUpdateTime
    }

    // Each fix cancels the pending CHECK and stuck-GPS tasks and schedules a new check one stale
    // window after the fix, ending any outage on the way.
    fun setLastLocationUpdateTime(lastUpdateTime: Long) {
        _lastLocationUpdateTime = lastUpdateTime
        timedScheduler.cancelAll(TaskType.CHECK)
        timedScheduler.cancelAll(TaskType.CHECK_FOR_STUCK_GPS)
        // The delay is measured from the fix time, not from now. With a 60 s window and a fix 5000
        // ms old, the check runs in 55000 ms, exactly one window after the fix.
        val delta = currentTimeMillis() - lastUpdateTime
        val interval = secondsToMillis(locationConfig.intervalForStateSeconds(lastActivity) + locationConfig.unavailabilityEmissionInterval)
        timedScheduler.schedule(activityCheck, interval - delta, TaskType.CHECK)
        val startTime = outageStartTime
        if (startTime != null) {
            // Places the recovery time just before the fix but after the outage start. With the
            // outage at 1000 and a fix at 5000 the result is 4999; with a fix at 1001, 1000 is
            // raised to 1001.
            val time = (lastUpdateTime - 1).coerceAtLeast(startTime + 1)
            EventBus.getDefault().post(LocationUnavailableEvent(true, time))
            outageStartTime = null
            // Clearing the history here means the next outage starts with an empty history.
            activityHistory.clear()
        }
        setLastAlive(currentTimeMillis())
        AppScopes.instance.launchInComputeScope {
            dataStore.putLong("last_known_location_time", lastUpdateTime)
        }
    }

    fun getLastSyncTime(): Long {
        return _lastSyncTime
    }

    fun setLastSyncTime(lastSyncTime: Long) {
        _lastSyncTime = lastSyncTime
        AppScopes.instance.launchInComputeScope {
            dataStore.putLong("last_sync_time", lastSyncTime)
        }
    }

    fun getLocation(): GeoJSONLocation? {
        return _location
    }

    fun setLocation(location: GeoJSONLocation?) {
        _location = location
        AppScopes.instance.launchInComputeScope {
            dataStore.putString(
                "last_location",
                ApplicationScope.INSTANCE.gson.toJson(location)
            )
        }
    }

    // Converts the platform Location to GeoJSONLocation and persists it through setLocation.
    fun updateLocation(location: Location) = setLocation(GeoJSONLocation(location))
    fun setLocationPermissionsGranted(isLocationPermissionsGranted: Boolean) {
        _hasLocationPermission = isLocationPermissionsGranted
        AppScopes.instance.launchInComputeScope {
            dataStore.putBoolean(
                "is_location_enabled", isLocationPermissionsGranted
            )
        }
    }

    // Unlike setLocationPermissionsGranted, this also notifies listeners. When enabled it
    // reschedules with no previous activity, so the check waits the full window of the current
    // activity.
    fun setLocationEnabled(isLocationEnabled: Boolean) {
        setLocationPermissionsGranted(isLocationEnabled)
        notifyListeners("is_location_enabled")

        if (isLocationEnabled) {
            scheduleNextCheck(null, lastActivity)
        }
    }

    fun isLocationProviderEnabled(): Boolean {
        return _isLocationProviderEnabled
    }

    private fun setLocationProviderEnabled(isLocationProviderEnabled: Boolean) {
        _isLocationProviderEnabled = isLocationProviderEnabled
        notifyListeners("location_provider_enabled")

        AppScopes.instance.launchInComputeScope {
            dataStore.putBoolean(
                "location_provider_enabled", isLocationProviderEnabled
            )
        }
    }

    // Returns true only on a real change. Re-enabling the provider also reschedules the check.
    fun updateLocationProviderEnabled(isEnabled: Boolean): Boolean {
        if (isLocationProviderEnabled() != isEnabled) {
            setLocationProviderEnabled(isEnabled)
            if (isEnabled) {
                scheduleNextCheck(null, lastActivity)
            }
            return true
        }
        return false
    }

    var isLowBattery: Boolean
        get() = _isLowBattery
        set(isLowBattery) {
        _isLowBattery = isLowBattery
        AppScopes.instance.launchInComputeScope {
            // Stores the value current at the time of the write
            storeBooleanValue("is_low_battery", this@SdkServiceState.isLowBattery)
        }
    }

    fun getSessionStart(): Long {
        return _sessionStart
    }

    private fun setSessionStart(startTime: Long) {
        _sessionStart = startTime
        AppScopes.instance.launchInComputeScope {
            dataStore.putLong("tracking_session_started", startTime)
        }
    }

    // Returns the in-memory value just set, so it does not wait for the store write.
    fun startSession(): Long {
        DebugLog.d(TAG, "Updating session start time")
        setSessionStart(currentTimeMillis())

        return getSessionStart()
    }

    fun setStartIntentTime(intentTime: String) {
        _startIntentTime = intentTime
        AppScopes.instance.launchInComputeScope {
            dataStore.putString("last_start_event_timestamp", intentTime)
        }
    }

    fun getStartIntentTime(): String = _startIntentTime
    fun setStopIntentTime(intentTime: String) {
        _stopIntentTime = intentTime
        AppScopes.instance.launchInComputeScope {
            dataStore.putString("last_stop_event_timestamp", intentTime)
        }
    }

    fun getStopIntentTime(): String = _stopIntentTime
    fun isTrackingOn(): Boolean {
        return _isTracking
    }

    val isNotTracking: Boolean
        get() = !_isTracking

    fun setTracking(isTrackingOn: Boolean) {
        _isTracking = isTrackingOn
        notifyListeners("is_tracking_on")
        AppScopes.instance.launchInComputeScope {
            dataStore.putBoolean("is_tracking_on", isTrackingOn)
        }
    }

    // The order of the branches sets priority. Not tracking outranks permission, which outranks
    // the activity flag, then the provider, then a missing fix. A stored location still yields
    // failure whenever any flag gives a reason. For example, with tracking on, all flags true, no
    // location and a session started after the last fix, the result is START_HAS_NOT_FINISHED.
    // Once the start times out, it becomes NO_GPS_SIGNAL.
    val locationOrOutage: LocationOrOutage<Location, OutageReason>
        get() {
            val locationOrNull = getLocation()
            val reason = when {
                !isTrackingOn() -> OutageReason.NOT_TRACKING
                !hasLocationPermission() -> OutageReason.MISSING_LOCATION_PERMISSION
                !isActivityEnabled() -> OutageReason.MISSING_ACTIVITY_PERMISSION
                !isLocationProviderEnabled() -> OutageReason.LOCATION_SERVICE_DISABLED
                locationOrNull == null && isStartInProgress -> OutageReason.START_HAS_NOT_FINISHED
                locationOrNull == null -> OutageReason.NO_GPS_SIGNAL
                else -> null
            }
            return if (locationOrNull != null && reason == null) {
                // The Android Location is given the stored update time from
                // getLastLocationUpdateTime.
                LocationOrOutage.success(locationOrNull.asAndroidLocation(getLastLocationUpdateTime()))
            } else {
                LocationOrOutage.failure(reason)
            }
        }

    fun setCurrentConfigId(currentConfigId: String?) {
        _currentConfigId = currentConfigId
        AppScopes.instance.launchInComputeScope {
            dataStore.putString("current_config_id", currentConfigId)
        }
    }

    fun getCurrentConfigId(): String? {
        return _currentConfigId
    }

    // Passing the current activity again returns false and has no side effects.
    fun updateActivity(newActivity: ActivityType): Boolean {
        val previousActivity = lastActivity
        if (previousActivity == newActivity) {
            return false
        }

        lastActivity = newActivity
        DebugLog.d(TAG, "change activity: $newActivity")
        notifyListeners("last_activity")
        // During an outage scheduleNextCheck returns early, so the new activity only lands in
        // activityHistory and the pending check is left alone.
        scheduleNextCheck(previousActivity, newActivity)

        if (outageStartTime != null) {
            activityHistory.add(newActivity)
        }
        // Updates the liveness timestamp after every real activity change.
        setLastAlive(currentTimeMillis())
        return true
    }

    // Clears the session start and battery flags and cancels both check tasks. outageStartTime,
    // activityHistory and the tracking flag are not touched.
    fun resetSession() {
        setSessionStart(-1)
        isCharging = false
        isLowBattery = false
        timedScheduler.cancelAll(TaskType.CHECK)
        timedScheduler.cancelAll(TaskType.CHECK_FOR_STUCK_GPS)
    }

    fun rescheduleCheck() {
        scheduleNextCheck(null, lastActivity)
    }

    /**
     * During an outage (outageStartTime set) the pending check is left alone. Without a previous
     * activity the check waits the full window of the new activity. With no fix ever recorded it
     * uses the shorter of the two windows. Otherwise it uses the time left on the previous window,
     * clamped to [0, new window]. For example, a previous window of 30000 ms with the last fix
     * 10000 ms ago leaves 20000 ms, which a new window of 15000 ms caps to 15000.
     */
    private fun scheduleNextCheck(previousActivity: ActivityType?, activity: ActivityType) {
        if (outageStartTime != null) {
            return
        }
        timedScheduler.cancelAll(TaskType.CHECK)
        val previousInterval = secondsToMillis(locationConfig.intervalForStateSeconds(previousActivity ?: ActivityType.unknown) + locationConfig.unavailabilityEmissionInterval)
        var interval = secondsToMillis(locationConfig.intervalForStateSeconds(activity) + locationConfig.unavailabilityEmissionInterval)
        val shortestInterval = interval.coerceAtMost(previousInterval)
        if (previousActivity != null) {
            if (getLastLocationUpdateTime() == 0L) {
                interval = shortestInterval
            } else {
                // Time left until the previous activity's check would have fired
                val timeLeft = previousInterval - currentTimeMillis() + getLastLocationUpdateTime()
                interval = timeLeft.coerceAtLeast(0L).coerceAtMost(interval)
            }
        }
        // The check is scheduled before the liveness timestamp is refreshed.
        timedScheduler.schedule(activityCheck, interval, TaskType.CHECK)
        setLastAlive(currentTimeMillis())
    }

    fun isActivityEnabled(): Boolean {
        return _isActivityEnabled
    }

    // The next stuck-GPS check fires gpsWaitingTimeout seconds later. It is re-armed by
    // checkGpsIsStuck.
    private fun scheduleGpsStuckCheck() {
        timedScheduler.schedule({ checkGpsIsStuck() }, secondsToMillis(locationConfig.gpsWaitingTimeout), TaskType.CHECK_FOR_STUCK_GPS)
    }

    // If moving activities were seen during the outage, it posts RestartRequiredEvent and does not
    // re-arm. Otherwise it tries again after another timeout.
    private fun checkGpsIsStuck() {
        if (hasMovingActivities()) {
            EventBus.getDefault().post(RestartRequiredEvent())
        } else {
            scheduleGpsStuckCheck()
        }
        setLastAlive(currentTimeMillis())
    }

    val isGpsStuck: Boolean
        get() {
            val atTime = outageStartTime ?: return false
            // Outside an outage this is false. With a 120 s timeout, an outage started 150000 ms
            // ago and a history of [stop, walking], it is true; with [stop, unknown] it is false.
            return currentTimeMillis() - atTime > secondsToMillis(locationConfig.gpsWaitingTimeout) && hasMovingActivities()
        }

    private fun hasMovingActivities(): Boolean {
        // Only stop and unknown fail to count as movement; any other activity type counts.
        return activityHistory.asSequence().filterNot { it == ActivityType.stop }.filterNot { it === ActivityType.unknown }.any()
    }

    val isStartInProgress: Boolean
        get() =
            getLastLocationUpdateTime() < getSessionStart() && !isTrackingStartTimedOut

    private val isTrackingStartTimedOut: Boolean
        get() =
            currentTimeMillis() - getSessionStart() > locationConfig.trackingStartTimeout

    // The window follows the current activity, and the boundary counts as stale. With a 60 s
    // window and a fix at 0, time 60000 is stale and 59999 is not.
    fun isLocationStale(time: Long): Boolean {
        val staleTime = locationConfig.unavailabilityEmissionInterval + locationConfig.intervalForStateSeconds(lastActivity)
        return time - getLastLocationUpdateTime() >= secondsToMillis(staleTime)
    }

    // Runs from the CHECK task. If a fix has come in since scheduling, nothing happens and nothing
    // is rescheduled, because that fix already scheduled the next check.
    private fun checkActivitiesStale() {
        val loggingTime = currentTimeMillis()
        if (isLocationStale(loggingTime)) {
            EventBus.getDefault().post(LocationUnavailableEvent(false, loggingTime))
            outageStartTime = loggingTime
            // The history starts with the current activity, so hasMovingActivities has data even
            // before another activity change.
            activityHistory.add(lastActivity)
            scheduleGpsStuckCheck()
            // Listeners get a "last_activity" notification here even though the activity itself
            // did not change.
            notifyListeners("last_activity")
            setLastAlive(currentTimeMillis())
        }
    }

    private fun readBooleanValue(key: String): Boolean? {
        // -1 marks a value that was never stored
        val value = dataStore.getInt(key, -1)
        // Any stored value other than 1 and -1 reads as false.
        return if (value == -1) null else value == 1
    }

    private fun storeBooleanValue(key: String, value: Boolean) = dataStore.putInt(key, if (value) 1 else 0)


    // Listeners run on the caller's thread, in the set's iteration order.
    private fun notifyListeners(key: String) {
        listeners.forEach {
            it.onStateChanged(this, key)
        }
    }

    // Resets memory only, and only the fields listed; the location, last-alive time and permission
    // flags keep their in-memory values.
    private fun resetState() {
        _whitelisted = false
        _isTracking = false
        _isCharging = false
        _isBackgroundLocationPermissionRequired = true
        _isLowBattery = false
        _lastSyncTime = 0
        _currentConfigId = null
        _stopIntentTime = "1999-09-20T20:00:00.000Z"
        _startIntentTime = "1999-09-20T20:00:00.000Z"
        notificationState.setTitle(null)
        notificationState.setBody(null)
        notificationState.setLargeIcon(-1)
        notificationState.setSmallIcon(-1)
    }

    // Receives this instance and the key of what changed. The keys match the store key names, plus
    // "last_activity" and "is_offline".
    interface StateListener {
        fun onStateChanged(serviceState: SdkServiceState, key: String)
    }

    // Held only in memory, and false for every new instance.
    private var isOffline = false

    /** Set from the connectivity callback; listeners hear "is_offline" when it changes. */
    fun setOffline(offline: Boolean) {
        if (offline == isOffline) return
        isOffline = offline
        notifyListeners("is_offline")
    }

    fun setInForeground(inForeground: Boolean) {
        _isInForeground = inForeground
        AppScopes.instance.launchInComputeScope {
            dataStore.putBoolean("is_in_foreground", inForeground)
        }
    }

    fun setInReboot(inReboot: Boolean) {
        _isInReboot = inReboot
        AppScopes.instance.launchInComputeScope {
            dataStore.putBoolean("in_reboot", inReboot)
        }
    }

    fun isInReboot(): Boolean = _isInReboot
    fun isInForeground(): Boolean = _isInForeground

    fun hasLocationPermission(): Boolean = _hasLocationPermission

    fun setWhitelistingShown(shown: Boolean) {
        _whitelisted = shown
        AppScopes.instance.launchInComputeScope {
            dataStore.putBoolean("whitelisting_shown", shown)
        }
    }

    // dropState clears the key sets below from the store.
    companion object {
        private const val TAG = "SdkServiceState"

        private val BATTERY_STATE_KEYS = setOf("is_battery_charging", "is_low_battery")

        private val SERVICE_CLEAN_STATE_KEYS = setOf(
            "last_location", "last_activity", "last_checked_time", "current_config_id",
            "last_stop_event_timestamp", "last_start_event_timestamp"
        )

        private val TRACKING_STATE_KEYS = setOf(
            "is_tracking_on", "location_provider_enabled", "is_location_enabled", "activity_enabled",
            "can_start_from_background", "is_in_foreground"
        )

        private val TIME_STATE_KEYS = setOf("last_known_location_time", "last_sync_time", "last_checked_time")
    }
}
