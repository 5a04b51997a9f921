/*
 * An ApiError with the fixed name TrackingStartEvent and no payload.
 */
package com.dranetec.sdk.events;

import com.dranetec.sdk.service.events.ApiError;

public class TrackingStartEvent extends ApiError {

    public TrackingStartEvent() {
        super("TrackingStartEvent");
    }

}
