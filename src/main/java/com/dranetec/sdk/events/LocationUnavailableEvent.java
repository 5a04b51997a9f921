/*
 * An ApiError named LocationUnavailable that carries whether location was enabled and a timestamp,
 * both fixed at construction.
 */
package com.dranetec.sdk.events;

import com.dranetec.sdk.service.events.ApiError;

public class LocationUnavailableEvent extends ApiError {

    public final boolean locationEnabled;
    public final long timestamp;

    public LocationUnavailableEvent(boolean locationEnabled, long timestamp) {
        super("LocationUnavailable");
        this.locationEnabled = locationEnabled;
        this.timestamp = timestamp;
    }

}
