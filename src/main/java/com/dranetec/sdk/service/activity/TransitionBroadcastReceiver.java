package com.dranetec.sdk.service.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityTransitionResult;
import com.dranetec.sdk.logging.DebugLog;

import j.x.d.i_2;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns each activity transition broadcast into events for EventBus subscribers such as
 * ActivityServiceImpl.
 */
public final class TransitionBroadcastReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        i_2.d(context, "context");
        i_2.d(intent, "intent");
        DebugLog.debug("TransitionBroadcastReceiver",
                i_2.j("Received activity transition intent ", intent));
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            // extractResult may still return null here; nothing is posted then.
            if (result == null) {
                return;
            }
            // One event is posted per transition, in the order the result lists them.
            for (com.dranetec.sdk.service.activity.ActivityTransitionEvent event : result.getTransitionEvents()) {
                DebugLog.info("TransitionBroadcastReceiver",
                        i_2.j("Processing L0 activity transition event ", event));
                EventBus.c().k(new ActivityTransitionEvent(event));
            }
        }
    }
}
