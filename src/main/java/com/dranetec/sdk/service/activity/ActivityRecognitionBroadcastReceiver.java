package com.dranetec.sdk.service.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.dranetec.sdk.logging.DebugLog;

import j.x.d.i_2;

import org.greenrobot.eventbus.EventBus;

/**
 * Entry point for recognition broadcasts sent through the PendingIntent that ActivityServiceImpl
 * builds.
 */
public final class ActivityRecognitionBroadcastReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        i_2.d(context, "context");
        i_2.d(intent, "intent");
        DebugLog.debug("ActivityRecognitionBroadcastReceiver", "Received recognized activity event");
        // Intents carrying no recognition result are ignored.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DebugLog.info("ActivityRecognitionBroadcastReceiver", i_2.j("Received L0 Activity Recognition result ", result));
            // ActivityServiceImpl subscribes to ActivityRecognitionEvent on EventBus.
            EventBus.c().k(new ActivityRecognitionEvent(result));
        }
    }
}
