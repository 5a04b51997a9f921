/*
 * Turns system broadcasts into EventBus events: each receiver wraps the intent's action in its own
 * event type, and VisibilityTransitionEvent carries foreground or background moves. Shutdown and
 * other health changes are posted sticky, so EventBus keeps the latest of each type and hands it
 * to a subscriber that registers later. Battery and location-provider changes are posted plain and
 * reach only subscribers registered at that moment.
 */
package com.dranetec.sdk.service.health.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dranetec.sdk.service.events.ApiError
import com.dranetec.sdk.service.events.BatteryEvent
import com.dranetec.sdk.service.events.OsShutdownEvent
import com.dranetec.sdk.service.events.OtherHealthChangeEvent
import com.dranetec.sdk.service.healthservice.LocationProviderEvent
import org.greenrobot.eventbus.EventBus

/** The process came to the foreground (true) or went to the background (false). */
class VisibilityTransitionEvent(val visible: Boolean) : ApiError("VisibilityTransitionEvent")

class BootEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without an action posts nothing, because the elvis return leaves onReceive
        // before the event is built.
        EventBus.getDefault().postSticky(OsShutdownEvent(intent.action ?: return))
    }
}

class BatteryEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Plain post: a battery change with no subscriber yet is dropped, not kept for a later
        // start.
        EventBus.getDefault().post(BatteryEvent(intent.action ?: return))
    }
}

class HTOtherHealthEventsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        EventBus.getDefault().postSticky(OtherHealthChangeEvent(intent.action ?: return))
    }
}

class LocationProviderStateBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        EventBus.getDefault().post(LocationProviderEvent(intent.action ?: return))
    }
}
