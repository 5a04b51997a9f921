/*
 * Drives the SDK once, end to end, on Robolectric against a local tracking API server: permissions
 * and battery level are set, the init provider is created, tracking starts and its service runs,
 * one GPS fix is fed, then tracking stops through the same service. After each step the main
 * looper is idled until the expected event reaches the server, and at the end every event is
 * printed.
 */
package example

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import com.dranetec.sdk.SdkController
import com.dranetec.sdk.service.DraneTecSDKService
import com.dranetec.sdk.service.healthservice.StartReason
import com.dranetec.sdk.utils.DraneTecInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import trackingapi.TrackingApiServer

/**
 * One run of the SDK with Robolectric doing Android's part: `mvn -B test -Dtest=TrackingExample`.
 * It prints every event the tracking API stand-in received.
 */
@RunWith(RobolectricTestRunner::class)
class TrackingExample {
    /**
     * Made with each test instance, so the base URL property is already set when run creates the
     * SDK's provider.
     */
    private val server = TrackingApiServer().also { System.setProperty("dranetec.baseUrl", it.baseUrl()) }

    /**
     * The deadline is checked before each idle, so it throws about 10 seconds in; the sleep gives
     * the server's thread time to take requests.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun received(value: String) = server.events().any { it["data"].asJsonObject["value"]?.asString == value }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87)
        // Android creates the SDK's provider when the app process starts.
        Robolectric.setupContentProvider(DraneTecInitProvider::class.java, "com.dranetec.sdk.init")

        // The app's part: sign in and start tracking.
        val sdk = SdkController.getInstance("pk_example")
        sdk.startTracking(StartReason.SDK_API, false, null)
        // Android runs the service the SDK started.
        val service = Robolectric.buildService(DraneTecSDKService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        waitFor("start event") { received("resumption.started") }

        // The device reports one fix.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52; longitude = 13.405; accuracy = 8f; speed = 1.5f; time = System.currentTimeMillis()
        }
        // Reaches the stub fused client, which listens on the GPS and network providers.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        waitFor("location event") { server.events().any { it["type"].asString == "location" } }

        sdk.stopTracking("example.stop", null)
        // Stopping leaves a new started-service intent; it goes to the running service with start
        // ID 2, as a second command.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor("stop event") { received("outage.stopped") }

        server.events().forEach { println("${it["recorded_at"].asString} ${it["type"].asString} ${it["data"]}") }
        server.stop()
    }
}
