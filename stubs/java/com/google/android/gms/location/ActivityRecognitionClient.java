// Stand-in for Google Play services activity recognition. Recognition itself runs in Play
// services on a device; here the registered PendingIntents are kept, and results arrive as
// broadcasts carrying an ActivityRecognitionResult, as a device sends them.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityRecognitionClient {
    /** The active registrations and their detection intervals in milliseconds. */
    public static final Map<PendingIntent, Long> registrations = new ConcurrentHashMap<>();

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        registrations.put(callbackIntent, detectionIntervalMillis);
        return done();
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        registrations.remove(callbackIntent);
        return done();
    }

    private static Task<Void> done() {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
