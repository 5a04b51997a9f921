/*
 * Ties the SDK's health receivers to the app: registerReceivers attaches four dynamic broadcast
 * receivers for shutdown, power and battery, package replacement and location provider changes,
 * and adds this object as an observer of the process lifecycle. Foreground and background
 * transitions from that lifecycle are reposted on the default EventBus as
 * VisibilityTransitionEvent. unregisterReceivers undoes both, using the receiver references kept
 * in the fields.
 */
package com.dranetec.sdk.service.health.receivers

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.utils.AppScopes
import com.dranetec.sdk.utils.StaticUtilsAdapter
import org.greenrobot.eventbus.EventBus

class RegistrationManager(private val mContext: Context) : LifecycleObserver {

    /**
     * Kept so unregisterReceivers can pass the same instances back to the context; they stay null
     * until registerReceivers runs.
     */
    private var bootReceiver: BootEventReceiver? = null
    private var batteryReceiver: BatteryEventReceiver? = null
    private var otherHealthReceiver: HTOtherHealthEventsReceiver? = null
    private var locationProviderReceiver: LocationProviderStateBroadcastReceiver? = null

    @SuppressLint("InlinedApi")
    internal fun registerReceivers() {
        DebugLog.i(TAG, "Registering dynamic receivers")
        val staticUtils = StaticUtilsAdapter.shared
        bootReceiver = BootEventReceiver()
        mContext.registerReceiver(
            bootReceiver,
            staticUtils.createIntentFilter(Intent.ACTION_SHUTDOWN)
        )
        batteryReceiver = BatteryEventReceiver()
        staticUtils.createIntentFilter(Intent.ACTION_POWER_CONNECTED).apply {
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_BATTERY_LOW)
            addAction(Intent.ACTION_BATTERY_OKAY)
            // The power-save action is added only from API 21, where that constant exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }.let {
            mContext.registerReceiver(batteryReceiver, it)
        }
        otherHealthReceiver = HTOtherHealthEventsReceiver()
        mContext.registerReceiver(
            otherHealthReceiver,
            staticUtils.createIntentFilter(Intent.ACTION_MY_PACKAGE_REPLACED)
        )
        locationProviderReceiver = LocationProviderStateBroadcastReceiver()
        mContext.registerReceiver(
            locationProviderReceiver,
            staticUtils.createIntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        )
        // Observer registration happens in a launched coroutine, so it may not yet be in place
        // when this method returns.
        AppScopes.launchInBackgroundScope {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this@RegistrationManager)
        }
    }

    internal fun unregisterReceivers() {
        DebugLog.i(TAG, "Unregistering dynamic receivers")
        // listOfNotNull skips receivers never created, so calling this before registerReceivers
        // unregisters nothing.
        listOfNotNull(
            bootReceiver,
            batteryReceiver,
            otherHealthReceiver,
            locationProviderReceiver
        ).forEach { receiver ->
            try {
                // Android rejects a receiver that is not registered with an exception, which is
                // logged below instead of propagating; the fields are not cleared, so a second
                // call takes that path for each receiver.
                mContext.unregisterReceiver(receiver)
            } catch (throwable: Throwable) {
                DebugLog.w(
                    TAG,
                    "Cannot unregister receiver ${receiver.javaClass.simpleName}",
                    throwable
                )
            }
        }
        AppScopes.launchInBackgroundScope {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this@RegistrationManager)
        }
    }

    /**
     * ON_START of the process lifecycle marks the whole app moving to the foreground and is posted
     * as true; ON_STOP below posts false.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStartEvent() {
        DebugLog.d(TAG, "Got lifecycle event about transition to foreground")
        EventBus.getDefault().post(VisibilityTransitionEvent(true))
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStopEvent() {
        DebugLog.d(TAG, "Got lifecycle event about transition to background")
        EventBus.getDefault().post(VisibilityTransitionEvent(false))
    }

    companion object {
        private const val TAG = "RegistrationManager"
    }
}
