/*
 * Checks the remote paths that reach SdkController without an app call: push messages handed to
 * the FCM receiver, the debounced device-settings sync and config downloads. A push carries JSON
 * under the dranetec extra; a tracking command with its last_updated_at becomes a start or stop of
 * the service, and a config URL is fetched, stored and applied. Timing tests step a controllable
 * clock with idleFor, give network threads short real sleeps, then compare server hit counts to
 * show that a call did or did not happen.
 */
package com.dranetec.sdk

import android.content.Intent
import android.net.ConnectivityManager
import androidx.lifecycle.Lifecycle
import com.dranetec.sdk.config.SdkConfig
import com.dranetec.sdk.models.ActivityType
import com.dranetec.sdk.service.DraneTecSDKFirebaseMessageReceiver
import com.dranetec.sdk.utils.ApplicationScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Push commands, the device-settings sync and remote config. */
@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    private val server get() = TestSdk.server
    private val app get() = TestSdk.app
    private val state get() = TestSdk.components.sdkState
    /**
     * Read fresh on each use, so copying it into a val gives a baseline to compare later counts
     * against.
     */
    private val settingsCalls get() = server.hits("/device-settings")

    @Before
    fun setUp() {
        TestSdk.bringUp()
    }

    /** FCM delivers a push message as a broadcast to the SDK's receiver. */
    private fun push(payload: String) = DraneTecSDKFirebaseMessageReceiver().onReceive(app,
        Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234").putExtra("dranetec", payload))

    @Test
    fun pushCommandsStartAndStopTrackingAndAStaleOneIsSkipped() {
        TestSdk.grantAll()
        TestSdk.signIn("pk_push")

        // This time becomes the stored start intent time that later commands are compared with.
        push("""{"tracking":"START","last_updated_at":"2026-05-01T10:00:00.000Z"}""")
        val service = TestSdk.runStartedService()
        TestSdk.await { "resumption.started/push.start" in TestSdk.healthEvents() }

        // An hour older than the start: isStale compares ISO strings of the same format, so 09:00
        // sorts before 10:00, the command is skipped and no service intent is queued.
        push("""{"tracking":"STOP","last_updated_at":"2026-05-01T09:00:00.000Z"}""")
        assertNull(shadowOf(app).peekNextStartedService())
        // Newer than both stored times, so tracking stops and the service gets the stop intent.
        push("""{"tracking":"STOP","last_updated_at":"2026-05-01T11:00:00.000Z"}""")
        TestSdk.runStartedService(service)
        TestSdk.await { "outage.stopped/push.stop" in TestSdk.healthEvents() }
    }

    @Test
    fun aMalformedPushChangesNothing() {
        TestSdk.signIn("pk_malformed")

        // Truncated JSON, a top-level array and an unknown tracking value must each be dropped
        // without starting the service or turning tracking on.
        push("""{"tracking":"START", "last_updated_at": """)
        push("""["START"]""")
        push("""{"tracking":"JUMP"}""")

        assertNull(shadowOf(app).peekNextStartedService())
        assertFalse(state.isTrackingOn())
    }

    @Test
    fun aPushedConfigUrlIsFetchedStoredAndApplied() {
        TestSdk.signIn("pk_config")
        // The config sets a 5 s sync debounce and a 20 s walking interval; putConfig returns the
        // URL to push.
        val url = server.putConfig("fleet", """{"sync_auto_interval_debounce": 5, "tracking_interval_activity_walk": 20}""")

        push("""{"config":"$url"}""")
        // The current config id becomes the URL once the download is applied.
        TestSdk.await { state.getCurrentConfigId() == url }

        val config = SdkConfig.getInstance(null, null)
        assertEquals(5, config.syncConfig.syncDebounceInterval)
        assertEquals(20, config.locationConfig.intervalForStateSeconds(ActivityType.walk))
        // The stored copy is serialized again without the space after the colon, so the check
        // looks for the compact form.
        TestSdk.await { ApplicationScope.INSTANCE.dataStore.getString("com.dranetec.sdk.repositories.ConfigRepository.config", "")!!.contains("\"tracking_interval_activity_walk\":20") }
    }

    @Test
    fun aFailingConfigDownloadIsRetriedTwiceTenSecondsApart() {
        val sdk = TestSdk.signIn("pk_config_retry")
        val url = server.putConfig("late", "{}")
        // Ten failures queued, more than the attempts made, so every attempt fails.
        server.failNext("/config/late", 500, 10)

        sdk.configUrl = url
        TestSdk.await { server.hits("/config/late") == 1 }
        // Attempts 2 and 3 each come 10 s after the one before; each sleep lets the failed request
        // finish first.
        for (attempt in 2..3) {
            Thread.sleep(200)
            TestSdk.idleFor(10)
            TestSdk.await { server.hits("/config/late") == attempt }
        }
        Thread.sleep(200)
        // Thirty more seconds bring no fourth attempt, so two retries are the limit.
        TestSdk.idleFor(30)
        Thread.sleep(300)
        assertEquals(3, server.hits("/config/late"))
    }

    @Test
    fun anAppCallIsDebouncedAndItsAnswerRunsWithTheSettingsPrefix() {
        TestSdk.useLooperClock()
        val sdk = TestSdk.signIn("pk_settings")
        // The server answers the next sync with a START command stamped with its change time.
        server.setCommand(TestSdk.deviceId, "START", null, "2026-05-01T10:00:00.000Z")
        val calls = settingsCalls

        // 30 s debounce: no call by 29 s, the call at 30 s, and its START reaches the service with
        // the StartReason.SYNC hint.
        sdk.sync()
        TestSdk.idleFor(29)
        Thread.sleep(200)
        assertEquals(calls, settingsCalls)
        TestSdk.idleFor(1)
        TestSdk.await { shadowOf(app).peekNextStartedService() != null }
        assertEquals("settings.start", shadowOf(app).nextStartedService.getStringExtra(SdkController.EXTRA_HINT))
    }

    /** The app comes to the foreground; Android delivers the observer's broadcast to the receiver. */
    private fun appStarts() {
        TestSdk.processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        TestSdk.idle()
    }

    @Test
    fun appStartSyncsTheSettingsUnlessTheConfigTurnsThatOff() {
        TestSdk.useLooperClock()
        TestSdk.signIn("pk_launch")
        val calls = settingsCalls

        // A foreground start triggers a sync after the same 30 s debounce.
        appStarts()
        TestSdk.idleFor(30)
        TestSdk.await { settingsCalls == calls + 1 }

        // With start syncs turned off in config, the next foreground start must make no call even
        // after 60 s.
        TestSdk.components.config.syncConfig.shouldSyncOnApplicationInit = false
        // LifecycleRegistry ignores an event that leaves its state unchanged, so ON_STOP is needed
        // for the next ON_START to count as a new start.
        TestSdk.processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        appStarts()
        TestSdk.idleFor(60)
        Thread.sleep(300)
        assertEquals(calls + 1, settingsCalls)
    }

    @Test
    fun aFailedSyncIsRetriedOnTheNextTriggerAndAfterReconnecting() {
        val sdk = TestSdk.signIn("pk_retry_sync")
        // Zero debounce makes each sync call the server at once.
        TestSdk.components.config.syncConfig.syncDebounceInterval = 0
        val calls = settingsCalls

        // One 500 for the first sync only.
        server.failNext("/device-settings", 500, 1)
        sdk.sync()
        TestSdk.await { settingsCalls == calls + 1 }
        Thread.sleep(200)
        TestSdk.idle()
        // The next trigger is expected to bring two calls, taking the count from one to three
        // above the baseline.
        sdk.sync()
        TestSdk.await { settingsCalls == calls + 3 }

        // Dropped twice: the JDK's connection sends a GET once more by itself.
        server.failNext("/device-settings", 0, 2)
        sdk.sync()
        TestSdk.await { settingsCalls == calls + 5 }
        // After waiting, no further call happens on its own.
        Thread.sleep(300)
        TestSdk.idle()
        assertEquals(calls + 5, settingsCalls)
        // Telling every registered network callback that a network is available brings one more
        // call, which succeeds and stamps the last sync time.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.toList()
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        TestSdk.await { settingsCalls == calls + 6 }
        assertTrue(state.getLastSyncTime() > 0)
    }
}
