/*
 * Handles a Firebase message broadcast by wrapping the intent extras in a RemoteMessage and taking
 * the JSON under the dranetec data key. It parses that JSON with the shared Gson into a
 * RemoteCommand and runs it with its event hints prefixed by push.
 */
package com.dranetec.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.dranetec.sdk.RemoteCommand;
import com.dranetec.sdk.logging.DebugLog;
import com.dranetec.sdk.utils.ApplicationScope;

public final class DraneTecSDKFirebaseMessageReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        // A missing intent or missing extras gives an empty message, which has no payload and so
        // returns early.
        if (extras == null)
            extras = new Bundle();

        RemoteMessage firebase = new RemoteMessage(extras);
        DebugLog.d("FirebaseReceiver", "onMessageReceived: " + firebase.getData());
        // Messages without a "dranetec" data key are ignored.
        String p = firebase.getData().get("dranetec");
        if (p == null)
            return;
        DebugLog.v("FirebaseReceiver", "onMessageReceived: with payload " + p);
        try {
            RemoteCommand command = ApplicationScope.INSTANCE.getGson().fromJson(p, RemoteCommand.class);
            // A null parse result is skipped without running anything.
            if (command != null) {
                command.eventHintPrefix = "push.";
                command.executeCommand();
            }
        } catch (Throwable e) {
            DebugLog.e("FirebaseReceiver", "onMessageReceived: malformed payload", e);
        }
    }
}
