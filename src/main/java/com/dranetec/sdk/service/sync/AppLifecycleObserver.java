/*
 * Turns app foreground and background transitions into sync broadcasts aimed at
 * SyncBroadcastReceiver. Each broadcast carries the SyncTrigger ordinal as an extra, and the
 * receiver decodes the trigger from that extra rather than from the action string.
 */
package com.dranetec.sdk.service.sync;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.dranetec.sdk.logging.DebugLog;

public final class AppLifecycleObserver implements LifecycleObserver {
    private static final String TAG = "AppLifecycleObserver";

    private Context context;

    public AppLifecycleObserver(Context context) {
        this.context = context;
    }

    /**
     * Fires when the observed lifecycle reaches started and sends an APP_START trigger.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public final void onStartEvent() {
        DebugLog.d(TAG, "Got lifecycle event about transition to foreground");

        Context context = this.context;
        Intent intent = new Intent(this.context, SyncBroadcastReceiver.class);
        intent.setAction("com.dranetec.sdk.service.sync.APP_START");
        // The value sent is an ordinal, so reordering SyncTrigger changes which trigger the
        // receiver decodes.
        intent.putExtra("com.dranetec.sdk.service.sync.SyncBroadcastReceiver.TRIGGER_ORDINAL_EXTRA",
                SyncTrigger.APP_START.ordinal());
        context.sendBroadcast(intent);
    }

    /**
     * The APP_STOP broadcast is still sent, but SyncBroadcastReceiver takes no sync action for it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public final void onStopEvent() {
        DebugLog.d(TAG, "Got lifecycle event about transition to background");

        Context context = this.context;
        Intent intent = new Intent(this.context, SyncBroadcastReceiver.class);
        intent.setAction("com.dranetec.sdk.service.sync.APP_STOP");
        intent.putExtra("com.dranetec.sdk.service.sync.SyncBroadcastReceiver.TRIGGER_ORDINAL_EXTRA",
                SyncTrigger.APP_STOP.ordinal());
        context.sendBroadcast(intent);
    }
}
