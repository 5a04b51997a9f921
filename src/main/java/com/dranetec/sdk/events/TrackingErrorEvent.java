/*
 * An ApiError named TrackingErrorEvent that wraps one TrackingError, exposed as a public final
 * field.
 */
package com.dranetec.sdk.events;

import com.dranetec.sdk.TrackingError;
import com.dranetec.sdk.service.events.ApiError;

/**
 * Event carrying a tracking error.
 */
public class TrackingErrorEvent extends ApiError {
    public final TrackingError error;

    public TrackingErrorEvent(TrackingError error) {
        super("TrackingErrorEvent");
        this.error = error;
    }
}
