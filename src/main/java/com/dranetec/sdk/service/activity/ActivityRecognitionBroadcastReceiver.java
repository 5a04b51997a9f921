/*
 * Receives the activity recognition broadcast that ActivityServiceImpl's PendingIntent targets and
 * forwards it in-process. An intent carrying a result is unwrapped and posted as an
 * ActivityRecognitionEvent on the default EventBus, where ActivityServiceImpl handles it while
 * registered. Intents without a result are only logged.
 */
package com.dranetec.sdk.service.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.dranetec.sdk.logging.DebugLog;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;

public final class ActivityRecognitionBroadcastReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        DebugLog.d("ActivityRecognitionBroadcastReceiver", "Received recognized activity event");
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DebugLog.i("ActivityRecognitionBroadcastReceiver", "Received L0 Activity Recognition result " + result);
            EventBus.getDefault().post(new ActivityRecognitionEvent(result));
        }
    }
}
