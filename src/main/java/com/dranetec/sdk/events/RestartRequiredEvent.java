/*
 * An ApiError with the fixed name restart_required and no payload.
 */
package com.dranetec.sdk.events;

import com.dranetec.sdk.service.events.ApiError;

public final class RestartRequiredEvent extends ApiError {
    public RestartRequiredEvent() {
        super("restart_required");
    }
}
