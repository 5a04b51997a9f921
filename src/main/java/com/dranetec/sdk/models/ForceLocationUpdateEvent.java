/*
 * ApiError subtype whose only constructor argument is its own class name.
 */
package com.dranetec.sdk.models;

import com.dranetec.sdk.service.events.ApiError;

public class ForceLocationUpdateEvent extends ApiError {
    public ForceLocationUpdateEvent() {
        super("ForceLocationUpdateEvent");
    }
}
