/*
 * Wraps one Play services activity transition under the same simple name, so EventBus can deliver
 * it to ActivityServiceImpl's transition handler; the ApiError base receives activity, and the
 * result must be non-null.
 */
package com.dranetec.sdk.service.activity;

import com.dranetec.sdk.service.events.ApiError;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityTransitionEvent extends ApiError {
    private final com.google.android.gms.location.ActivityTransitionEvent result;

    public ActivityTransitionEvent(com.google.android.gms.location.ActivityTransitionEvent result) {
        super("activity");
        Intrinsics.checkNotNullParameter(result, "result");
        this.result = result;
    }

    public final com.google.android.gms.location.ActivityTransitionEvent getResult() {
        return result;
    }
}
