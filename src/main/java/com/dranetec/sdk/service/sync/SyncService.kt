/*
 * Queues sync triggers and runs them one at a time in the background, each through a task built by
 * the factory. handle appends a trigger and asks the scheduler to start executeSync, which takes
 * the head of the queue only when no run is active. A run that fails or finds no connection puts
 * its trigger back at the head. A missing connection also registers a one-shot connectivity
 * listener that calls executeSync again once the network returns. After a successful run, the next
 * queued trigger runs at once.
 */
package com.dranetec.sdk.service.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.service.scheduler.Scheduler
import com.dranetec.sdk.utils.AppScopes
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean

internal class SyncService(private val context: Context,
                           private val timedScheduler: Scheduler,
                           private val taskFactory: DeviceStateSyncFactory) : BroadcastReceiver(), SyncTriggerHandler {

    companion object {
        private const val TAG: String = "SyncService"
    }

    private val pendingTriggers = ConcurrentLinkedDeque<SyncTrigger>()
    private val executing = AtomicBoolean(false)

    private fun executeSync() {
        DebugLog.v(TAG, "executeSync")
        // Only one caller wins the flag, so a call made during a run returns without polling; the
        // running task picks up the rest once it succeeds.
        if (!executing.compareAndSet(false, true))
            return
        val trigger = pendingTriggers.poll()
        if (trigger == null) {
            // Clears the flag when the queue is empty so the next trigger can start a run.
            executing.set(false)
            return
        }

        AppScopes.instance.launchInBackgroundScope {
            val result = taskFactory.create(trigger).execute()
            executing.set(false)

            when {
                // On FAILURE the trigger waits at the head until something else calls executeSync,
                // such as a later handle. On NO_CONNECTION the reconnect listener makes that call.
                result in listOf(SyncResult.FAILURE, SyncResult.NO_CONNECTION) -> {
                    // put the trigger back so it is retried first
                    pendingTriggers.addFirst(trigger)
                    when (result) {
                        SyncResult.FAILURE -> {
                            doNothing()
                        }
                        else -> {
                            registerReconnectRetry()
                        }
                    }
                }
                pendingTriggers.isNotEmpty() -> executeSync()
            }
        }
    }

    private fun executeSyncFromScheduler() {
        executeSync()
    }

    private fun registerReconnectRetry() {
        DebugLog.d(TAG, "Scheduling retry on reconnect")
        // Below API 22 this object is registered as a broadcast receiver for connectivity changes;
        // newer versions use a network callback that requires internet capability.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            context.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        } else {
            val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager.registerNetworkCallback(
                networkRequest,
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        DebugLog.d(TAG, "onAvailable")
                        executeSync()
                        // Unregistering after the first available network makes the callback fire
                        // only once per registration.
                        connectivityManager.unregisterNetworkCallback(this)
                    }
                })
        }
    }

    private fun doNothing() {}

    override fun handle(trigger: SyncTrigger) {
        DebugLog.d(TAG, "executing sync for trigger $trigger")
        pendingTriggers.addLast(trigger)
        timedScheduler.schedule({ executeSyncFromScheduler() }, 0, Scheduler.TaskType.SYNC_SERVICE_SYNCHRONIZATION)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        DebugLog.d(TAG, "Received connectivity broadcast with extras ${intent?.extras}")
        // The extra is true while no network is left; the receiver then stays registered and waits
        // for the next broadcast.
        if (true == intent?.extras?.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
            DebugLog.v(TAG, "Network connection wasn't restored yet")
        } else {
            DebugLog.v(TAG, "Network connection was restored.")
            executeSync()
            context?.unregisterReceiver(this)
        }
    }

}
