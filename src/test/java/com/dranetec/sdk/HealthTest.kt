/*
 * Checks that device and process changes become health events and state updates while tracking.
 * Tests send system broadcasts through the app and run the main looper so receivers and their
 * EventBus subscribers act, or move the process lifecycle and feed activity results straight to
 * the receiver. They then wait for the expected event, named as a kind and a hint joined by a
 * slash, to appear in the health events. Timed tests step a controllable clock to check the
 * no-location outage, the stuck-GPS restart, scheduler cancellation and the periodic settings
 * sync.
 */
package com.dranetec.sdk

import android.content.Intent
import android.location.LocationManager
import android.os.PowerManager
import android.os.SystemClock
import com.dranetec.sdk.events.LocationUnavailableEvent
import com.dranetec.sdk.service.activity.ActivityRecognitionBroadcastReceiver
import com.dranetec.sdk.service.scheduler.CoroutineBasedScheduler
import com.dranetec.sdk.service.scheduler.Scheduler
import com.dranetec.sdk.utils.ApplicationScope
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import androidx.lifecycle.Lifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Device-health events: system broadcasts, visibility, permissions, outages and periodic sync. */
@RunWith(RobolectricTestRunner::class)
class HealthTest {
    private val app get() = TestSdk.app

    @Before
    fun setUp() {
        TestSdk.bringUp()
    }

    /**
     * Delivers the intent to registered receivers and idles so they and their EventBus subscribers
     * run before the next step.
     */
    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        TestSdk.idle()
    }

    private fun awaitHealth(event: String) = TestSdk.await { event in TestSdk.healthEvents() }

    @Test
    fun batteryAndPowerSaveBroadcastsSendStatusUpdates() {
        TestSdk.startTracking("pk_battery")

        // POWER_CONNECTED maps to the battery.charging hint in BatteryEvent.hints.
        broadcast(Intent.ACTION_POWER_CONNECTED)
        awaitHealth("status.update/battery.charging")
        // Power save is switched on in the shadow before the broadcast that announces it.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        broadcast(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        awaitHealth("status.update/battery.power_saving_mode_enabled")
        // Still charging from the power-connected broadcast above.
        assertTrue(TestSdk.components.sdkState.isCharging)
    }

    @Test
    fun locationProviderChangesSendAnOutageAndAResumption() {
        TestSdk.startTracking("pk_provider")
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))

        // Only requests with a positive interval count as running updates.
        val updates = { locationManager.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).filter { it.intervalMillis > 0 } }
        TestSdk.await { updates().isNotEmpty() }

        // Turning location off and announcing it should post the outage and remove the updates.
        locationManager.setLocationEnabled(false)
        broadcast(LocationManager.PROVIDERS_CHANGED_ACTION)
        awaitHealth("outage.disabled/location.disabled")
        // The permission is still granted, but without a provider the updates stop.
        TestSdk.await { updates().isEmpty() }
        // Turning it back on should post the resumption and restore updates.
        locationManager.setLocationEnabled(true)
        broadcast(LocationManager.PROVIDERS_CHANGED_ACTION)
        awaitHealth("resumption.granted/location.enabled")
        TestSdk.await { updates().isNotEmpty() }
    }

    @Test
    fun shutdownAndPackageReplacedBroadcastsSendTheirEvents() {
        TestSdk.startTracking("pk_shutdown")

        // Package replacement is reported as a status update; shutdown as a software outage that
        // also marks the reboot in the state.
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
        awaitHealth("status.update/application.updated")
        broadcast(Intent.ACTION_SHUTDOWN)
        awaitHealth("outage.software/sdk.killed.by_os_reboot")
        assertTrue(TestSdk.components.sdkState.isInReboot())
    }

    @Test
    fun visibilityChangesWithoutBackgroundAccessSendTheirEvents() {
        // Without background permission, each move between foreground and background changes what
        // the permission allows, and each is reported.
        TestSdk.startTracking("pk_visible", background = false)

        TestSdk.processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        awaitHealth("resumption.granted/location.permission_granted_when_in_use")
        val leaving = "outage.denied/location.permission_when_in_use_background"
        // The outage may already be in the health events, so the test waits for its count to grow
        // rather than for its presence.
        val before = TestSdk.healthEvents().count { it == leaving }
        TestSdk.processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        TestSdk.await { TestSdk.healthEvents().count { it == leaving } > before }
    }

    @Test
    fun aPermissionGrantedSinceTheLastRunIsReportedAtStart() {
        // Stored as if the last run had no location permission, so the grant seen at this start is
        // a change to report.
        ApplicationScope.INSTANCE.dataStore.putBoolean("is_location_enabled", false)
        TestSdk.startTracking("pk_permission")

        awaitHealth("resumption.granted/location.permission_granted")
        assertTrue(TestSdk.components.sdkState.hasLocationPermission())
    }

    @Test
    fun noFixWithinTheIntervalIsAnOutageAndMovementWithoutAFixRequestsARestart() {
        TestSdk.useLooperClock()
        // Collects the locationEnabled flag of each LocationUnavailableEvent posted on EventBus.
        val unavailable = mutableListOf<Boolean>()
        EventBus.getDefault().register(object {
            @Subscribe fun onUnavailable(event: LocationUnavailableEvent) { unavailable += event.locationEnabled }
        })
        TestSdk.startTracking("pk_outage")
        // A walking result with confidence 90, timed from the session start; this movement is what
        // later turns the missing location into a restart request.
        val walking = ActivityRecognitionResult(listOf(DetectedActivity(DetectedActivity.WALKING, 90)),
            TestSdk.components.sdkState.getSessionStart(), SystemClock.elapsedRealtime())
        ActivityRecognitionBroadcastReceiver().onReceive(app, Intent().putExtra(ActivityRecognitionResult.EXTRA, walking))

        // No event by 69 s, then one with locationEnabled false by 71 s.
        TestSdk.idleFor(69)
        assertEquals(emptyList<Boolean>(), unavailable)
        TestSdk.idleFor(2)
        assertEquals(listOf(false), unavailable)
        // GPS counts as stuck only once the waiting timeout (60 s) has passed in the outage.
        assertFalse(TestSdk.components.sdkState.isGpsStuck)
        // Sixty-one more seconds pass the 60 s wait, so restart.required is sent and GPS counts as
        // stuck.
        TestSdk.idleFor(61)
        awaitHealth("outage.software/restart.required")
        assertTrue(TestSdk.components.sdkState.isGpsStuck)
    }

    @Test
    fun cancellingATaskTypeCancelsEveryPendingTaskOfThatType() {
        val scheduler = CoroutineBasedScheduler()
        var runs = 0
        // Two tasks of one type, each scheduled with a delay of 1000; cancelAll removes both
        // before either runs.
        repeat(2) { scheduler.schedule({ runs++ }, 1000, Scheduler.TaskType.CHECK_FOR_STUCK_GPS) }
        scheduler.cancelAll(Scheduler.TaskType.CHECK_FOR_STUCK_GPS)
        TestSdk.idleFor(2)
        assertEquals(0, runs)
    }

    @Test
    fun syncRunsPeriodicallyWhileTracking() {
        TestSdk.useLooperClock()
        TestSdk.startTracking("pk_periodic")
        val calls = TestSdk.server.hits("/device-settings")
        val state = TestSdk.components.sdkState
        val synced = state.getLastSyncTime()

        // The first periodic sync comes by 31 s and advances the last sync time; the next comes
        // within 300 s more.
        TestSdk.idleFor(31)
        TestSdk.await { TestSdk.server.hits("/device-settings") == calls + 1 && state.getLastSyncTime() > synced }
        TestSdk.idleFor(300)
        TestSdk.await { TestSdk.server.hits("/device-settings") == calls + 2 }
    }
}
