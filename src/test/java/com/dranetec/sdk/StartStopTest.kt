/*
 * Drives the SDK controller through sign-in, starting and stopping tracking, and the permission
 * prompt. Start and stop commands leave a service intent on the app; each test reads that intent
 * and runs the tracking service through Robolectric's service controller so the command takes
 * effect. Assertions combine the started intents, EventBus posts, health events on the fake
 * server, the SDK state object, and the service's foreground and stop status.
 */
package com.dranetec.sdk

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import com.dranetec.sdk.events.TrackingErrorEvent
import com.dranetec.sdk.events.TrackingStartEvent
import com.dranetec.sdk.permissions.PermissionsRequestActivity
import com.dranetec.sdk.service.DraneTecSDKService
import com.dranetec.sdk.service.healthservice.StartReason
import com.dranetec.sdk.utils.ApplicationScope
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Signing in, starting and stopping tracking, the permission prompt and the notification. */
@RunWith(RobolectricTestRunner::class)
class StartStopTest {
    private lateinit var app: Application
    /**
     * A getter, so every use reads the state object of the components TestSdk holds at that
     * moment.
     */
    private val state get() = TestSdk.components.sdkState
    private val deviceId get() = TestSdk.deviceId

    @Before
    fun setUp() {
        app = TestSdk.bringUp() as Application
    }

    private fun healthEvents() = TestSdk.healthEvents()

    private fun runStartedService(service: ServiceController<DraneTecSDKService>? = null) = TestSdk.runStartedService(service)

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Answers the activity's pending permission request the way the permission controller does. */
    private fun answer(activity: PermissionsRequestActivity, vararg results: Int) {
        // Reads the pending request back from the activity, so each requested name can be granted
        // or left ungranted by its position.
        val request = shadowOf(activity).nextStartedActivityForResult
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // A result is matched to a name by index. Granted names are granted on the shadow app
        // before the result is delivered, so when the activity checks permissions it sees the same
        // state the result reports.
        names.filterIndexed { i, _ -> results[i] == PackageManager.PERMISSION_GRANTED }.forEach { grant(it) }
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    }

    @Test
    fun signingInDerivesTheDeviceIdAndANewKeyDropsTheOldAccountState() {
        val first = TestSdk.signIn("pk_one")
        val firstId = deviceId
        // Turning tracking on writes is_tracking_on to the data store asynchronously, hence the
        // wait.
        state.setTracking(true)
        TestSdk.await { ApplicationScope.INSTANCE.dataStore.getString("is_tracking_on", null) == "true" }

        // getInstance, given the key in single quotes, returns the very controller that signIn
        // produced.
        assertTrue(first === SdkController.getInstance("'pk_one'"))
        val second = TestSdk.signIn("pk_two")
        // A new key must yield a new device id and a new controller, and the old account's
        // tracking flag must be cleared both in memory and in the store.
        assertNotEquals(firstId, deviceId)
        assertFalse(first === second)
        TestSdk.await { !state.isTrackingOn() && ApplicationScope.INSTANCE.dataStore.getString("is_tracking_on", null) == null }
        // An empty key in quotes is rejected with IllegalArgumentException.
        assertTrue(runCatching { SdkController.getInstance("''") }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun aServiceStartedWithoutAValidAccountStopsItself() {
        // Nothing is signed in here, so the service starts without a valid account.
        val intent = Intent(app, DraneTecSDKService::class.java).setAction(SdkController.ACTION_START)
            .putExtra(SdkController.EXTRA_HINT, "tracking.resumed")
        val service = Robolectric.buildService(DraneTecSDKService::class.java, intent).create().startCommand(0, 1)
        TestSdk.await { shadowOf(service.get()).isStoppedBySelf }
    }

    @Test
    fun startTrackingRunsTheServiceAndItsServicesUpToTheServer() {
        TestSdk.grantAll()
        val sdk = TestSdk.signIn("pk_start")
        val started = mutableListOf<Any>()
        EventBus.getDefault().register(object {
            @Subscribe fun onStart(event: TrackingStartEvent) { started += event }
        })

        // startTracking only leaves a start intent on the app; the service runs when
        // runStartedService runs it.
        sdk.startTracking(StartReason.SDK_API, false, null)
        val intent = shadowOf(app).peekNextStartedService()
        assertEquals(SdkController.ACTION_START, intent.action)
        // A start for SDK_API carries the tracking.resumed hint, which reappears as the resumption
        // health event below.
        assertEquals("tracking.resumed", intent.getStringExtra(SdkController.EXTRA_HINT))
        val service = runStartedService()

        // The service must have gone to the foreground with a notification.
        assertTrue(shadowOf(service.get()).lastForegroundNotification != null)
        assertEquals(1, started.size)
        TestSdk.await { "resumption.started/tracking.resumed" in healthEvents() }
        TestSdk.await { TestSdk.components.serviceManager.isStarted }
        assertTrue(state.isTrackingOn())
        // The start's event and the queue's own first upload overlap; each event goes up once.
        Thread.sleep(300)
        TestSdk.idle()
        val sent = TestSdk.sentEvents()
        // A repeated id would mean that the same event was uploaded twice.
        assertEquals(sent.size, sent.distinctBy { it["id"].asString }.size)
    }

    @Test
    fun stopTrackingSendsTheStopReasonStopsTheServicesAndEndsTheService() {
        TestSdk.grantAll()
        val sdk = TestSdk.signIn("pk_stop")
        sdk.startTracking(StartReason.SDK_API, false, null)
        val service = runStartedService()
        TestSdk.await { TestSdk.components.serviceManager.isStarted }

        // stopTracking leaves a stop intent, and running it on the same controller delivers the
        // command to the service that already exists.
        sdk.stopTracking("app.stop", null)
        assertEquals(SdkController.ACTION_STOP, shadowOf(app).peekNextStartedService().action)
        runStartedService(service)

        TestSdk.await { "outage.stopped/app.stop" in healthEvents() }
        TestSdk.await { shadowOf(service.get()).isStoppedBySelf }
        assertFalse(TestSdk.components.serviceManager.isStarted)
        assertFalse(state.isTrackingOn())
        // On stop, the session start goes back to -1.
        assertEquals(-1L, state.getSessionStart())
    }

    @Test
    fun aCommandNoNewerThanTheLastStartOrStopIsSkipped() {
        val sdk = TestSdk.signIn("pk_stale")
        // A push start with a timestamp carries the push.start hint.
        sdk.startTracking(StartReason.PUSH, false, "2026-03-02T10:00:00.000Z")
        assertEquals("push.start", shadowOf(app).peekNextStartedService().getStringExtra(SdkController.EXTRA_HINT))
        val service = runStartedService()

        // A stop older than the last start, and a start with the same time as that start, are both
        // skipped: no service intent is queued and tracking stays on.
        sdk.stopTracking("push.stop", "2026-03-02T09:00:00.000Z")
        sdk.startTracking(StartReason.PUSH, false, "2026-03-02T10:00:00.000Z")
        assertNull(shadowOf(app).peekNextStartedService())
        assertTrue(state.isTrackingOn())

        // A later stop applies to the state at once and also queues a stop intent for the service.
        sdk.stopTracking("push.stop", "2026-03-02T11:00:00.000Z")
        assertFalse(state.isTrackingOn())
        assertEquals(SdkController.ACTION_STOP, shadowOf(app).peekNextStartedService().action)
        runStartedService(service)
    }

    private fun startWithPrompt(sdk: SdkController): PermissionsRequestActivity {
        // With the prompt flag set, the service launches the permission activity. The activity
        // must first ask for fine location and activity recognition together.
        sdk.startTracking(StartReason.SDK_API, true, null)
        runStartedService()
        // The activity launch comes from the running service, so the test waits for it to appear.
        TestSdk.await { shadowOf(app).peekNextStartedActivity() != null }
        val activity = Robolectric.buildActivity(PermissionsRequestActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        return activity
    }

    @Test
    fun grantedPromptAsksForBackgroundAccessThenStartsTracking() {
        val sdk = TestSdk.signIn("pk_prompt")
        val activity = startWithPrompt(sdk)

        // 0 is PackageManager.PERMISSION_GRANTED, so both are granted. Background location is then
        // requested on its own, and the activity stays open for that answer.
        answer(activity, 0, 0)
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(activity.isFinishing)

        // Granting background access finishes the activity, and tracking starts, as the resumption
        // health event shows.
        answer(activity, 0)
        assertTrue(activity.isFinishing)
        TestSdk.await { "resumption.started/tracking.resumed" in healthEvents() }
    }

    @Test
    fun deniedPromptReportsTheDenialAndStopsTheService() {
        val sdk = TestSdk.signIn("pk_denied")
        val errors = mutableListOf<TrackingError>()
        EventBus.getDefault().register(object {
            @Subscribe fun onError(event: TrackingErrorEvent) { errors += event.error }
        })
        val activity = startWithPrompt(sdk)

        // Denying both finishes the activity, reports the outage health event and one tracking
        // error with code 3, and leaves the services stopped.
        answer(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)

        assertTrue(activity.isFinishing)
        TestSdk.await { "outage.denied/location.permission_denied" in healthEvents() }
        assertEquals(listOf(3), errors.map { it.code })
        assertFalse(TestSdk.components.serviceManager.isStarted)
    }

    @Test
    fun updateNotificationShowsTheStoredTitleTextAndIcons() {
        val sdk = TestSdk.signIn("pk_notify")
        sdk.startTracking(StartReason.SDK_API, false, null)
        val service = runStartedService()
        // The title, body and icon are changed in the stored state first; the update action that
        // follows must rebuild the notification from them.
        state.notificationState.setTitle("Deliveries")
        state.notificationState.setBody("Tracking your route")
        state.notificationState.setSmallIcon(android.R.drawable.ic_menu_mylocation)

        service.withIntent(Intent(app, DraneTecSDKService::class.java)
            .setAction("com.dranetec.sdk.service.DraneTecSdkService.ACTION_UPDATE_NOTIFICATION")).startCommand(0, 2)

        // The notification is read back from the notification manager, so the checks cover what
        // was actually posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(101010)
        assertEquals("Deliveries", shadowOf(notification).contentTitle)
        assertEquals("Tracking your route", shadowOf(notification).contentText)
        assertEquals(android.R.drawable.ic_menu_mylocation, notification.smallIcon.resId)
    }
}
