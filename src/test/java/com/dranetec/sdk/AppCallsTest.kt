/*
 * Drives SdkController the way an app would and checks what it returns, sends to the stub server
 * and stores. Each test brings the SDK up and signs in with its own publishable key, then sets the
 * shared service state directly to put the SDK into the condition under test. Geotag and location
 * results come back synchronously. Device metadata and the whitelisting prompt finish on
 * background coroutines, so those tests wait on server hits or on a result captured from the
 * prompt's coroutine.
 */
package com.dranetec.sdk

import android.location.Location
import android.view.View
import android.widget.TextView
import com.dranetec.sdk.GeotagResult.Failure.Reason
import com.dranetec.sdk.models.GeoJSONLocation
import com.dranetec.sdk.permissions.WhitelistingActivity
import com.dranetec.sdk.utils.AppScopes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The app's calls through SdkController: geotags, current location, device data, whitelisting. */
@RunWith(RobolectricTestRunner::class)
class AppCallsTest {
    /**
     * Getters, not stored values, so each access reads TestSdk again after signIn may have built a
     * new component graph for a new key.
     */
    private val server get() = TestSdk.server
    private val state get() = TestSdk.components.sdkState

    @Before
    fun setUp() {
        TestSdk.bringUp()
    }

    /**
     * A GPS location with 5 m accuracy; geotag deviations below are measured from this point.
     */
    private fun fix() = Location("gps").apply { latitude = 48.1374; longitude = 11.5755; accuracy = 5f }

    @Test
    fun geotagChecksRunInOrderAndASuccessCarriesTheDeviation() {
        val sdk = TestSdk.signIn("pk_geotags")
        // Sends a geotag with no expected location and unwraps its failure reason; a Success here
        // would fail the cast.
        fun reason() = (sdk.addGeotag(mapOf("stop" to 1), null) as GeotagResult.Failure).reason

        // Each step clears one condition so the next reason in line surfaces. Permission is
        // withdrawn first so it is still missing once tracking is switched on.
        state.setLocationPermissionsGranted(false)
        assertEquals(Reason.NOT_TRACKING, reason())
        state.setTracking(true)
        assertEquals(Reason.MISSING_LOCATION_PERMISSION, reason())
        state.setLocationPermissionsGranted(true)
        state.setActivityEnabled(false)
        assertEquals(Reason.MISSING_ACTIVITY_PERMISSION, reason())
        state.setActivityEnabled(true)
        state.updateLocationProviderEnabled(false)
        assertEquals(Reason.LOCATION_SERVICE_DISABLED, reason())
        state.updateLocationProviderEnabled(true)
        // An unfinished start session hides the location; ending it leaves no location yet, which
        // gives NO_GPS_SIGNAL.
        state.startSession()
        assertEquals(Reason.START_HAS_NOT_FINISHED, reason())
        state.resetSession()
        assertEquals(Reason.NO_GPS_SIGNAL, reason())
        state.updateLocation(fix())
        // A location whose last update is 71 s old is expected to call for a restart rather than a
        // success.
        state.setLastLocationUpdateTime(System.currentTimeMillis() - 71_000)
        assertEquals(Reason.RESTART_REQUIRED, reason())

        state.setLastLocationUpdateTime(System.currentTimeMillis())
        // The expected location reads as longitude 11.5765, latitude 48.1374 in GeoJSON order,
        // 0.001 degrees east of the stored location; at about 48 degrees latitude that is roughly
        // 111320 * cos(48.14) * 0.001, about 74 m.
        val success = sdk.addGeotag(mapOf("stop" to 2), GeoJSONLocation(11.5765, 48.1374, 0.0)) as GeotagResult.Success
        assertEquals(74.0, success.value!!.toDouble(), 1.0)
        val sent = { server.customEvents(TestSdk.deviceId) }
        // Seven failed calls above plus this success make 8 geotags, and every one is sent,
        // failures included, so the wait is for 8 distinct ids.
        TestSdk.await { sent().distinctBy { it["id"].asString }.size == 8 }
        // Each geotag went up once, though the sends overlapped.
        assertEquals(8, sent().size)
        // Only the success carries a deviation, so exactly one value, the returned one, is
        // expected.
        assertEquals(listOf(success.value), sent().mapNotNull { it["deviation"]?.asInt })
    }

    @Test
    fun currentLocationOrTheOutageThatHidesIt() {
        val sdk = TestSdk.signIn("pk_where")
        assertEquals(LocationOrOutage.Outage(OutageReason.NOT_TRACKING), sdk.locationOrOutage)

        state.setTracking(true)
        state.updateLocation(fix())
        state.setLastLocationUpdateTime(System.currentTimeMillis())
        val location = (sdk.locationOrOutage as LocationOrOutage.Location).location
        assertEquals(48.1374, location.latitude, 1e-6)
        assertEquals(11.5755, location.longitude, 1e-6)
    }

    @Test
    fun newDeviceMetadataIsRegisteredWithADoublingRetry() {
        // With this clock, the retry delays below are passed with idleFor rather than real time.
        TestSdk.useLooperClock()
        val sdk = TestSdk.signIn("pk_metadata")
        val path = "/device-info/${TestSdk.deviceId}"
        // The first two registration requests get a 500, so the metadata lands only on the third.
        server.failNext(path, 500, 2)

        // Saving metadata starts registration with a 5 s retry delay.
        sdk.setDeviceMetadata("""{"fleet":"north"}""")
        TestSdk.await { server.hits(path) == 1 }
        // The sleep gives the failed request time to return and schedule its retry before the
        // clock moves.
        Thread.sleep(200)
        // No retry after 4 s; the fifth second brings the second request.
        TestSdk.idleFor(4)
        assertEquals(1, server.hits(path))
        TestSdk.idleFor(1)
        TestSdk.await { server.hits(path) == 2 }
        Thread.sleep(200)
        // The delay has doubled to 10 s: nothing after 9 s, the third request after 10.
        TestSdk.idleFor(9)
        assertEquals(2, server.hits(path))
        TestSdk.idleFor(1)
        TestSdk.await { server.deviceInfos(TestSdk.deviceId).size == 1 }
        assertEquals("""{"fleet":"north"}""", server.deviceInfos(TestSdk.deviceId)[0]["device-meta"].asString)
    }

    /** Shows the prompt as the app would; Android creates the activity it starts. */
    private fun prompt(sdk: SdkController): Pair<() -> Boolean?, WhitelistingActivity> {
        // Set by the background coroutine when showWhitelistingPrompt returns; null means the
        // prompt is still open.
        var result: Boolean? = null
        AppScopes.instance.launchInBackgroundScope { result = sdk.showWhitelistingPrompt() }
        // Runs the main looper so the coroutine gets as far as starting the activity.
        TestSdk.idle()
        // Builds and sets up the activity from the intent the prompt started, standing in for the
        // system.
        val activity = Robolectric.buildActivity(WhitelistingActivity::class.java, shadowOf(TestSdk.app).nextStartedActivity).setup().get()
        return Pair({ result }, activity)
    }

    @Test
    fun whitelistingPromptShowsTheBrandsInstructionsAndStoresTheOutcome() {
        // Brand.getCurrentBrand matches Build.MANUFACTURER, so this selects the Samsung
        // instructions.
        ShadowBuild.setManufacturer("samsung")
        val (result, activity) = prompt(TestSdk.signIn("pk_samsung"))

        assertEquals("Samsung: allow the app to run in the background", activity.findViewById<TextView>(R.id.ht_whitelist_setting_title)!!.text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ht_autostart_section)!!.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ht_whitelisting_button_settings)!!.visibility)
        assertTrue(activity.findViewById<TextView>(R.id.ht_battery_manager_text)!!.text.contains("Sleeping apps"))
        // Done confirms the prompt: the result is true, the activity finishes and the whitelisted
        // flag is stored.
        activity.findViewById<View>(R.id.ht_whitelisting_button_done)!!.performClick()

        TestSdk.await { result() != null }
        assertTrue(result()!!)
        assertTrue(activity.isFinishing)
        assertTrue(state.isWhitelisted())
    }

    @Test
    fun anUnsupportedBrandEndsThePromptAtOnceAndAnOtherSupportedOneGetsTheGenericTitle() {
        // Nokia is expected to end the prompt with false before any user action, leaving the flag
        // unset.
        ShadowBuild.setManufacturer("nokia")
        val sdk = TestSdk.signIn("pk_nokia")
        val (result, activity) = prompt(sdk)
        TestSdk.await { result() != null }
        assertFalse(result()!!)
        assertTrue(activity.isFinishing)
        assertFalse(state.isWhitelisted())

        // Capitalised: getCurrentBrand lowercases with Locale.ROOT before matching, so this still
        // selects Sony.
        ShadowBuild.setManufacturer("Sony")
        val (sonyResult, sony) = prompt(sdk)
        assertEquals("Sony: allow the app to run in the background", sony.findViewById<TextView>(R.id.ht_whitelist_setting_title)!!.text)
        // Sony shows its own title but hides the settings button.
        assertEquals(View.GONE, sony.findViewById<View>(R.id.ht_whitelisting_button_settings)!!.visibility)
        // Leaving with back ends the prompt unconfirmed.
        sony.onBackPressed()
        TestSdk.await { sonyResult() != null }
        assertFalse(sonyResult()!!)
    }
}
