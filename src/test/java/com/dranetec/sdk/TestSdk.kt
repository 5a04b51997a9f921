package com.dranetec.sdk

import android.content.Context
import android.os.Looper
import com.dranetec.sdk.config.SdkConfig
import com.dranetec.sdk.prefs.db.DatabaseHelper
import com.dranetec.sdk.utils.ApplicationScope
import com.dranetec.sdk.utils.DraneTecInitProvider
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import trackingapi.TrackingApiServer

/** The host's part for the tests: the stand-in server, a fresh SDK per test, and waiting. */
internal object TestSdk {
    val server = TrackingApiServer().also {
        System.setProperty("dranetec.baseUrl", it.baseUrl())
        // The JDK's HttpURLConnection quietly sends a POST again on a dropped connection.
        System.setProperty("sun.net.http.retryPost", "false")
    }

    /** Creates the provider as Android does, with no process state left from an earlier test. */
    fun bringUp(): Context {
        for ((type, field) in listOf(
            DatabaseHelper::class.java to "instance", ApplicationScope::class.java to "sdkComponents",
            SdkConfig::class.java to "instance", EventBus::class.java to "defaultInstance"
        )) type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(DraneTecInitProvider::class.java, "com.dranetec.sdk.init")
        return RuntimeEnvironment.getApplication()
    }

    /** Signs in with a key of this test's own and waits for the GET_INSTANCE sync to be answered. */
    fun signIn(key: String): SdkController {
        val before = server.hits("/device-settings")
        val controller = SdkController.getInstance(key)
        await { server.hits("/device-settings") > before }
        idle()
        return controller
    }

    val components get() = ApplicationScope.INSTANCE.getOrCreateComponents(ApplicationScope.INSTANCE.account)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds. */
    fun await(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            idle()
            Thread.sleep(10)
        }
    }
}
