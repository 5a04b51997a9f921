/*
 * Wraps an ActivityRecognitionResult so it can travel on EventBus as its own event type, passing
 * activity to the ApiError base; the result must be non-null.
 */
package com.dranetec.sdk.service.activity;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.dranetec.sdk.service.events.ApiError;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityRecognitionEvent extends ApiError {
    private final ActivityRecognitionResult result;

    public ActivityRecognitionEvent(ActivityRecognitionResult result) {
        super("activity");
        Intrinsics.checkNotNullParameter(result, "result");
        this.result = result;
    }

    public final ActivityRecognitionResult getResult() {
        return result;
    }
}
