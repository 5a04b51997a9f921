/*
 * An ApiError with the fixed name TrackingStopEvent and no payload.
 */
package com.dranetec.sdk.events;

import com.dranetec.sdk.service.events.ApiError;

public class TrackingStopEvent extends ApiError {

    public TrackingStopEvent() {
        super("TrackingStopEvent");
    }

}
