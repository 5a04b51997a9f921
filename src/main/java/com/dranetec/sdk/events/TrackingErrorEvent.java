package com.dranetec.sdk.events;

import com.dranetec.sdk.EventQueries;
import com.dranetec.sdk.service.events.ApiError;

/**
 * Event carrying a tracking error.
 */
public class TrackingErrorEvent extends ApiError {
    public final EventQueries error;

    /**
     * The error is stored as given, with no check made here.
     */
    public TrackingErrorEvent(EventQueries error) {
        super("TrackingErrorEvent");
        this.error = error;
    }
}
