/*
 * Feeds simulated GPS fixes, step-counter readings, activity-recognition results and transition
 * results into an SDK that has started tracking. It then checks the location and activity events
 * that reach the fake server, the health events reported for mocked fixes, and the location
 * request interval chosen for each activity. Fixes go in through the shadow location manager.
 * Activity results go in by calling the SDK's broadcast receivers directly, with the intent the
 * SDK registered for them.
 */
package com.dranetec.sdk

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.SystemClock
import com.dranetec.sdk.models.GeoJSONLocation
import com.dranetec.sdk.models.LocationData
import com.dranetec.sdk.service.activity.ActivityRecognitionBroadcastReceiver
import com.dranetec.sdk.service.activity.TransitionBroadcastReceiver
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Location fixes and activity broadcasts, up to the events on the server. */
@RunWith(RobolectricTestRunner::class)
class SensorsTest {
    /**
     * A getter, so every use reads the application TestSdk holds at that moment.
     */
    private val app get() = TestSdk.app
    private val locationManager get() = app.getSystemService(LocationManager::class.java)

    @Before
    fun setUp() {
        TestSdk.bringUp()
    }

    private fun events(type: String) = TestSdk.events(type)

    /** One fix from the GPS provider, a request interval after the last one. */
    private fun feed(mock: Boolean = false, latitude: Double = 48.1374) = TestSdk.idleFor(10).also {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; longitude = 11.5755; accuracy = 6f; speed = 3.2f; bearing = 90f
            // The time and elapsed realtime are both taken now, so the fix is current; isMock
            // flags the fix as coming from a mock provider.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); isMock = mock
        })
    }

    @Test
    fun fixesBecomeLocationEventsWithSpeedBearingAccuracyAndBattery() {
        // The battery capacity is set before tracking starts, so the first location event reports
        // 64 percent.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        TestSdk.startTracking("pk_location")

        feed()
        TestSdk.await { events("location").isNotEmpty() }
        val data = events("location").first()
        assertEquals(3.2, data["speed"].asDouble, 0.01)
        assertEquals(90.0, data["bearing"].asDouble, 0.01)
        assertEquals(6.0, data["location_accuracy"].asDouble, 0.01)
        assertEquals(64, data["battery_percent"].asInt)
        // GeoJSON lists coordinates as longitude then latitude, so index 1 is the latitude.
        assertEquals(48.1374, data["location"].asJsonObject["coordinates"].asJsonArray[1].asDouble, 1e-6)

        // Speeds within 0.01 make equal location data, which must hash alike.
        val at = GeoJSONLocation(11.5755, 48.1374, 0.0)
        // 3.2 and 3.205 differ by 0.005, which is within 0.01, so equals has to treat them as the
        // same.
        assertEquals(LocationData(3.2f, 90f, 6f, false, at), LocationData(3.205f, 90f, 6f, false, at))
        assertEquals(LocationData(3.2f, 90f, 6f, false, at).hashCode(), LocationData(3.205f, 90f, 6f, false, at).hashCode())
    }

    @Test
    fun mockedFixReportsOneOutageAndTheNextRealFixAResumption() {
        TestSdk.startTracking("pk_mock")

        // Two mocked fixes at different latitudes must still yield only one outage health event,
        // which the count below checks.
        feed(mock = true)
        feed(mock = true, latitude = 48.2)
        TestSdk.await { "outage.software/location.mocked" in TestSdk.healthEvents() }
        feed()
        // The next real fix must yield the resumption health event.
        TestSdk.await { "resumption.software/location.not_mocked" in TestSdk.healthEvents() }

        assertEquals(1, TestSdk.healthEvents().count { it == "outage.software/location.mocked" })
        // No location event that reaches the server carries the mock-provider field.
        assertEquals(emptyList<Any>(), events("location").filter { it.has("is_from_mock_provider") })
    }

    private fun recognise(type: Int, confidence: Int) {
        // UNKNOWN at confidence 20 is listed before the tested activity, so the asserted walk
        // shows that the higher-confidence entry wins over list order.
        val result = ActivityRecognitionResult(listOf(DetectedActivity(DetectedActivity.UNKNOWN, 20), DetectedActivity(type, confidence)),
            System.currentTimeMillis(), SystemClock.elapsedRealtime())
        // Play services fires the PendingIntent the SDK registered, and Android delivers it.
        val pendingIntent = ActivityRecognitionClient.registrations.keys.single()
        ActivityRecognitionBroadcastReceiver().onReceive(app, shadowOf(pendingIntent).savedIntent.putExtra(ActivityRecognitionResult.EXTRA, result))
    }

    /**
     * Sends a cumulative step-counter total, as that sensor reports a running count; the SDK works
     * with differences between readings.
     */
    private fun stepsTaken(total: Float) {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        val sensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)!!
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(total)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
    }

    /** The intervals of the running update requests (the one-shot current-location request has none). */
    private fun updateIntervals() = shadowOf(locationManager).getLegacyLocationRequests(LocationManager.GPS_PROVIDER)
        .map { it.intervalMillis }.filter { it > 0 }

    @Test
    fun activityBroadcastsSendChangedActivitiesWithTheirStepsAndTheIntervalFollows() {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        TestSdk.startTracking("pk_activity")
        // This first reading of 1000 is the baseline that later readings are measured from.
        stepsTaken(1000f)

        stepsTaken(1042f)
        recognise(DetectedActivity.WALKING, 80)
        TestSdk.await { events("activity").size == 1 }
        val walk = events("activity").single()
        assertEquals("walk", walk["value"].asString)
        // 1042 minus the 1000 baseline gives the 42 steps attached to the walk.
        assertEquals(42, walk["pedometer"].asJsonObject["number_of_steps"].asInt)
        // Idling lets the interval change reach the location manager before the update requests
        // are read.
        TestSdk.idle()
        // While walking, there is one running update request with a 10-second interval.
        assertEquals(listOf(10_000L), updateIntervals())

        // A second walk result at higher confidence is not a change of activity, so it adds no
        // event; only the following transition to IN_VEHICLE makes the second event, reported as
        // drive.
        recognise(DetectedActivity.WALKING, 90)
        val transition = ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, 0, SystemClock.elapsedRealtimeNanos())
        TransitionBroadcastReceiver().onReceive(app, Intent().putExtra(ActivityTransitionResult.EXTRA, ActivityTransitionResult(listOf(transition))))
        TestSdk.await { events("activity").size == 2 }
        assertEquals(listOf("walk", "drive"), events("activity").map { it["value"].asString })
        TestSdk.idle()
        // Driving shortens the interval to 5 seconds.
        assertEquals(listOf(5_000L), updateIntervals())
    }
}
