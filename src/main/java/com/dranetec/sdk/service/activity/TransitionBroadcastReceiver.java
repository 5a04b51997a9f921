/*
 * Unpacks an activity transition broadcast and reposts each transition as its own
 * ActivityTransitionEvent on the default EventBus, in the order the result lists them, for
 * ActivityServiceImpl to handle.
 */
package com.dranetec.sdk.service.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityTransitionResult;
import com.dranetec.sdk.logging.DebugLog;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;

public final class TransitionBroadcastReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        DebugLog.d("TransitionBroadcastReceiver",
                "Received activity transition intent " + intent);
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            // A result that fails to extract ends processing without posting anything.
            if (result == null) {
                return;
            }
            // One bus event is posted per transition, so a batch of three transitions reaches the
            // handler as three separate calls.
            for (com.google.android.gms.location.ActivityTransitionEvent event : result.getTransitionEvents()) {
                DebugLog.i("TransitionBroadcastReceiver",
                        "Processing L0 activity transition event " + event);
                EventBus.getDefault().post(new ActivityTransitionEvent(event));
            }
        }
    }
}
