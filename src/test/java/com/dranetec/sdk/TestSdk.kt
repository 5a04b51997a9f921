package com.dranetec.sdk

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.Application
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.dranetec.sdk.config.SdkConfig
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.prefs.db.DatabaseHelper
import com.dranetec.sdk.service.DraneTecSDKService
import com.dranetec.sdk.service.healthservice.StartReason
import com.dranetec.sdk.utils.ApplicationScope
import com.dranetec.sdk.utils.DraneTecInitProvider
import com.dranetec.sdk.utils.StaticUtilsAdapter
import com.google.android.gms.location.ActivityRecognitionClient
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import trackingapi.TrackingApiServer
import java.time.Duration

/** The host's part for the tests: the stand-in server, a fresh SDK per test, and waiting. */
internal object TestSdk {
    /** This test's own server, so that work left over from an earlier test reaches only that test's. */
    lateinit var server: TrackingApiServer

    /** Creates the provider as Android does, with no process state left from an earlier test. */
    fun bringUp(): Context {
        server = TrackingApiServer()
        System.setProperty("dranetec.baseUrl", server.baseUrl())
        // The JDK's HttpURLConnection quietly sends a POST again on a dropped connection.
        System.setProperty("sun.net.http.retryPost", "false")
        for ((type, field) in listOf(
            DatabaseHelper::class.java to "instance", ApplicationScope::class.java to "sdkComponents",
            ApplicationScope::class.java to "locationSource", AppInitializer::class.java to "sInstance",
            SdkConfig::class.java to "instance", EventBus::class.java to "defaultInstance"
        )) type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        StaticUtilsAdapter.shared = StaticUtilsAdapter()
        // The process has one lifecycle: the observers that earlier tests' providers added go with it.
        ProcessLifecycleOwner::class.java.getDeclaredField("registry").apply { isAccessible = true }
            .set(ProcessLifecycleOwner.get(), LifecycleRegistry(ProcessLifecycleOwner.get()))
        processLifecycle.currentState = Lifecycle.State.CREATED
        ActivityRecognitionClient.registrations.clear()
        // The SDK logs to Robolectric's log, which await prints when a wait runs out.
        DebugLog.enabled = false
        Robolectric.setupContentProvider(DraneTecInitProvider::class.java, "com.dranetec.sdk.init")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dranetec.sdk.androidx-startup")
        return RuntimeEnvironment.getApplication()
    }

    /** Signs in with a key of this test's own and waits for the GET_INSTANCE sync to be answered. */
    fun signIn(key: String): SdkController {
        val before = server.hits("/device-settings")
        val controller = SdkController.getInstance(key)
        await { server.hits("/device-settings") > before && components.sdkState.getLastSyncTime() > 0 }
        return controller
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    val deviceId get() = ApplicationScope.INSTANCE.account.getDeviceId()!!

    /** This device's events on the server. */
    fun sentEvents() = server.events().filter { it["device_id"].asString == deviceId }

    /** The data of this device's events of one type on the server. */
    fun events(type: String) = sentEvents().filter { it["type"].asString == type }.map { it["data"].asJsonObject }

    /** This device's health events on the server, as "value/hint". */
    fun healthEvents() = events("health").map { it["value"].asString + "/" + it["hint"]?.asString }

    fun grantAll(background: Boolean = true) = shadowOf(app).grantPermissions(
        *listOfNotNull(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION, ACCESS_BACKGROUND_LOCATION.takeIf { background }).toTypedArray())

    /** Runs the service intent the SDK started, as Android would. */
    fun runStartedService(service: ServiceController<DraneTecSDKService>? = null): ServiceController<DraneTecSDKService> {
        val intent = shadowOf(app).nextStartedService
        return service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(DraneTecSDKService::class.java, intent).create().startCommand(0, 1)
    }

    /** Signs in and starts tracking with every permission granted, up to the running services. */
    fun startTracking(key: String, background: Boolean = true): SdkController {
        grantAll(background)
        val sdk = signIn(key)
        sdk.startTracking(StartReason.SDK_API, false, null)
        runStartedService()
        await { components.serviceManager.isStarted && "resumption.started/tracking.resumed" in healthEvents() }
        return sdk
    }

    /** The SDK's clock follows the main looper's, so idling the looper for a while passes that time. */
    fun useLooperClock() {
        val start = System.currentTimeMillis() - SystemClock.uptimeMillis()
        StaticUtilsAdapter.shared = object : StaticUtilsAdapter() {
            override fun currentTimeMillis() = start + SystemClock.uptimeMillis()
        }
    }

    fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    val components get() = ApplicationScope.INSTANCE.getOrCreateComponents(ApplicationScope.INSTANCE.account)

    /** The app process's lifecycle: ON_START and ON_STOP are the app coming to the foreground and leaving it. */
    val processLifecycle get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds. */
    fun await(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) {
                ShadowLog.getLogs().filter { it.tag != "SqliteDataStorage" }.takeLast(150).forEach { println("${it.tag}: ${it.msg}") }
                error("condition not met in time")
            }
            idle()
            Thread.sleep(10)
        }
    }
}
