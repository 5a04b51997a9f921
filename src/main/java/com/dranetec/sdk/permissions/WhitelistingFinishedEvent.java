/*
 * EventBus message from WhitelistingActivity to WhitelistingStep carrying whether the user
 * confirmed the instructions; it reuses ApiError with a fixed name.
 */
package com.dranetec.sdk.permissions;

import com.dranetec.sdk.service.events.ApiError;

public final class WhitelistingFinishedEvent extends ApiError {
    final private boolean granted;

    public WhitelistingFinishedEvent(boolean granted) {
        super("WhitelistingFinishedEvent");
        this.granted = granted;
    }

    public final boolean isGranted() {
        return granted;
    }
}
