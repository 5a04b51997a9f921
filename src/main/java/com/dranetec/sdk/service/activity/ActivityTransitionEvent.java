package com.dranetec.sdk.service.activity;

import com.dranetec.sdk.service.events.ApiError;

import j.x.d.i_2;

/**
 * Transition counterpart of ActivityRecognitionEvent, posted once per transition and handled by
 * ActivityServiceImpl.
 */
public final class ActivityTransitionEvent extends ApiError {
    private final com.dranetec.sdk.service.activity.ActivityTransitionEvent result;

    public ActivityTransitionEvent(com.dranetec.sdk.service.activity.ActivityTransitionEvent result) {
        super("activity");
        i_2.d(result, "result");
        this.result = result;
    }

    public final com.dranetec.sdk.service.activity.ActivityTransitionEvent getResult() {
        return result;
    }
}
