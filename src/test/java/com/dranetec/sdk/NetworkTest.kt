/*
 * Tests the SDK's networking against the fake server that TestSdk holds. Events go in through the
 * events queue. The tests then read server hit counters, authentication counts and the local event
 * store to tell whether each event was sent, retried or kept. Each test signs in with its own
 * publishable key. Connectivity changes are made through Robolectric's connectivity shadow.
 */
package com.dranetec.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.dranetec.sdk.account.getTokenExpiryMillis
import com.dranetec.sdk.events.TrackingErrorEvent
import com.dranetec.sdk.models.Geotag
import com.dranetec.sdk.network.AccessDeniedError
import com.dranetec.sdk.utils.ApplicationScope
import com.dranetec.sdk.utils.StaticUtilsAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.Base64

/** Authorised calls, device registration, the event upload queue and geotag upload. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * Read through a getter on each use, so it gives whatever TestSdk holds at that moment rather
     * than a value captured when the test instance was built.
     */
    private val server get() = TestSdk.server
    private lateinit var context: Context
    private val scope = ApplicationScope.INSTANCE
    private val deviceId get() = TestSdk.deviceId
    /**
     * stored counts events still in the local database and sent counts events the server received;
     * a finished upload shows as sent rising while stored falls back to zero.
     */
    private val stored get() = scope.dbHelper.eventsCount
    private val sent get() = TestSdk.sentEvents().size

    @Before
    fun setUp() {
        context = TestSdk.bringUp()
    }

    /**
     * Builds count identical health events and passes them to the queue in one call, so send(150)
     * hands over a single list of 150.
     */
    private fun send(count: Int) = TestSdk.components.eventsQueue.sendEvents(
        List(count) { scope.eventFactory.getHealthEvent("status.update", "battery.low") })


    /**
     * Switches the shadow's active network and then calls every registered network callback by
     * hand, so listeners that use callbacks see the change as well as code that reads the active
     * network info.
     */
    private fun setConnected(connected: Boolean) {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val state = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, connected))
        // toList copies the callbacks first, so a callback that unregisters itself while handling
        // the change can't disturb the loop.
        connectivity.networkCallbacks.toList().forEach {
            if (connected) it.onAvailable(ShadowNetwork.newInstance(1)) else it.onLost(ShadowNetwork.newInstance(1))
        }
    }

    @Test
    fun tokenIsCachedUntilItExpiresRenewedAfterA401AndRetriedAtMostTwice() {
        TestSdk.signIn("pk_auth")
        val authentications = server.authentications()

        // The first send uses the token obtained at sign-in, so the authentication count must stay
        // the same.
        send(1)
        TestSdk.await { sent == 1 && stored == 0L }
        assertEquals(authentications, server.authentications())

        // Once the cached token is revoked, the server refuses it; the SDK has to authenticate
        // exactly once more and resend, so the count rises by one.
        server.revokeTokens()
        send(1)
        TestSdk.await { sent == 2 && stored == 0L }
        assertEquals(authentications + 1, server.authentications())

        // The 3-second lifetime applies to the token issued for this send, which then becomes the
        // cached one.
        server.setTokenLifetimeSeconds(3)
        server.revokeTokens()
        send(1)
        TestSdk.await { sent == 3 && stored == 0L }
        // Tokens issued from here on outlive the test, so only the cached one expires.
        server.setTokenLifetimeSeconds(3600)
        // 3.1 s outlasts the 3 s lifetime, so the cached token has expired before the next send
        // starts.
        Thread.sleep(3100)
        val expiredCalls = server.hits("/events")
        val expiredAuthentications = server.authentications()
        send(1)
        TestSdk.await { sent == 4 && stored == 0L }
        // The expired token was replaced before the call, so no call was refused.
        assertEquals(expiredCalls + 1, server.hits("/events"))
        assertEquals(expiredAuthentications + 1, server.authentications())

        val calls = server.hits("/events")
        // Two refused calls in a row: the queue must stop after the second one, with no third
        // call, and leave the event in the store.
        server.failNext("/events", 401, 2)
        send(1)
        TestSdk.await { server.hits("/events") == calls + 2 }
        // Sleeping and then idling gives any further retry time to happen before the hit count is
        // checked.
        Thread.sleep(300)
        TestSdk.idle()
        assertEquals(calls + 2, server.hits("/events"))
        assertEquals(1L, stored)

        // A token's segments are base64url: this payload encodes with a "-".
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"n":"~~~","exp":1}""".toByteArray())
        assertTrue(payload.contains('-'))
        // An exp of 1 comes back as 1000, so the function scales the seconds in exp to
        // milliseconds.
        assertEquals(1000L, getTokenExpiryMillis("e30.$payload.e30"))
    }

    @Test
    fun trialEndedOnAuthenticationPostsAccessDeniedAndStopsTheServices() {
        TestSdk.startTracking("pk_trial")
        val posted = mutableListOf<Any>()
        // Records in arrival order: first the access-denied event, then the error carried by the
        // tracking error event.
        val subscriber = object {
            @Subscribe fun onDenied(event: AccessDeniedError) { posted += event }
            @Subscribe fun onError(event: TrackingErrorEvent) { posted += event.error }
        }
        EventBus.getDefault().register(subscriber)

        // Ending the trial and then revoking the token forces a new authentication, and that
        // authentication gets the trial-ended answer.
        server.endTrial("pk_trial")
        server.revokeTokens()
        send(1)
        TestSdk.await { posted.size == 2 }

        assertTrue(posted[0] is AccessDeniedError)
        val error = posted[1] as TrackingError
        assertEquals(2, error.code)
        assertTrue(error.message!!.contains("trial ended"))
        // The services stop asynchronously, so the test waits for the flag rather than asserting
        // it at once.
        TestSdk.await { !TestSdk.components.serviceManager.isStarted }

        // An answer whose charset can't be read has no text to match.
        val odd = NetworkResponse(403, "trial ended".toByteArray(), mapOf("Content-Type" to "text/plain; charset=x-no-such"), false, 0)
        // getResponseText returns an empty string when the declared charset is unknown; it does
        // not throw.
        assertEquals("", StaticUtilsAdapter.shared.getResponseText(VolleyError(odd)))
    }

    @Test
    fun deviceInfoIsSentOnceAndAgainOnlyWhenItChanges() {
        // Declared as a location service together with another type.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).services!!
            .single { it.name.endsWith("DraneTecSDKService") }.mForegroundServiceType = 9
        val controller = TestSdk.signIn("pk_device")
        controller.retryRegistration(5)
        // Waits for both the server's single device-info record and the account's device data
        // version to move away from -1.
        TestSdk.await { server.deviceInfos(deviceId).size == 1 && scope.account.getDeviceDataVersion() != -1 }
        val info = server.deviceInfos(deviceId)[0]
        assertEquals(deviceId, info["device_id"].asString)
        assertTrue(info["push_token"].asString.startsWith("fcm-"))
        // The manifest declares a foreground service type, so the removal flag is sent as false.
        assertFalse(info["foreground_service_type_removed"].asBoolean)

        // A second registration with unchanged info must not send again; the sleep and idle let
        // any send finish before the count is checked.
        controller.retryRegistration(5)
        Thread.sleep(300)
        TestSdk.idle()
        assertEquals(1, server.deviceInfos(deviceId).size)

        // Changing the name changes the device info, so a second record is sent that carries the
        // new name.
        controller.setDeviceName("Courier van 7")
        TestSdk.await { server.deviceInfos(deviceId).size == 2 }
        assertEquals("Courier van 7", server.deviceInfos(deviceId)[1]["name"].asString)
    }

    @Test
    fun eventsAreSentInBatchesOfAHundredAndDeletedOnSuccess() {
        TestSdk.signIn("pk_batch")
        val calls = server.hits("/events")

        // 150 events split into batches of 100 and 50, which is exactly two calls to /events.
        send(150)
        TestSdk.await { sent == 150 && stored == 0L }
        assertEquals(calls + 2, server.hits("/events"))
    }

    @Test
    fun eventsAreKeptOnFailureAndWhileOfflineAndSentWhenTheConnectionReturns() {
        TestSdk.signIn("pk_offline")
        TestSdk.components.eventsQueue.startService()
        Thread.sleep(200) // lets the queue's own first submission finish, so it can't send the event too
        val calls = server.hits("/events")

        // A 500 on the next call must leave the event in the store, so stored reads 1 rather than
        // 0.
        server.failNext("/events", 500, 1)
        send(1)
        TestSdk.await { server.hits("/events") == calls + 1 }
        Thread.sleep(200)
        assertEquals(1L, stored)

        // While offline, the new event is stored beside the failed one and no call is made.
        setConnected(false)
        send(1)
        TestSdk.await { stored == 2L }
        Thread.sleep(200)
        assertEquals(calls + 1, server.hits("/events"))

        // Reconnecting fires the network callbacks, and the queue then sends both stored events.
        setConnected(true)
        TestSdk.await { sent == 2 && stored == 0L }
    }

    @Test
    fun trialEndedAnswerToAnUploadClearsTheStore() {
        TestSdk.signIn("pk_cleared")
        // A geotag is stored directly, so the test can check that the trial-ended answer clears
        // geotags as well as events.
        scope.dbHelper.addGeotag(Geotag(mapOf("a" to 1), null, null, null, null, null, null))
        server.endTrial("pk_cleared")

        send(1)
        TestSdk.await { stored == 0L && scope.dbHelper.getGeotags(10).first.isEmpty() }
        // Nothing reached the server, because the upload was refused.
        assertEquals(0, sent)
    }

    @Test
    fun geotagsAreUploadedAndRetriedWhenTheNetworkReturns() {
        val controller = TestSdk.signIn("pk_geotag")
        // The first geotag upload is made to fail, so the geotag stays stored until connectivity
        // returns.
        server.failNext("/custom-events", 0, 1)

        val result = controller.addGeotag(mapOf("stop" to "depot"), null)
        // Tracking was never started here, so the result is NOT_TRACKING; the upload is still
        // attempted, as the hit on /custom-events shows.
        assertEquals(GeotagResult.Failure(GeotagResult.Failure.Reason.NOT_TRACKING), result)
        TestSdk.await { server.hits("/custom-events/$deviceId") == 1 }
        Thread.sleep(200)
        TestSdk.idle()
        assertEquals(1, scope.dbHelper.getGeotags(10).first.size)

        // The connectivity callbacks trigger a resend of the stored geotag, which empties the
        // geotag table once it succeeds.
        setConnected(true)
        TestSdk.await { server.customEvents(deviceId).size == 1 && scope.dbHelper.getGeotags(10).first.isEmpty() }
        val geotag = server.customEvents(deviceId)[0]
        assertEquals("depot", geotag["data"].asJsonObject["stop"].asString)
        // The outage reason seen when the geotag was added is sent along with its data.
        assertEquals("NOT_TRACKING", geotag["outage_reason"].asString)
    }
}
