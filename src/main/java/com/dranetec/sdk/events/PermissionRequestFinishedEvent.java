/*
 * An ApiError event that reports permission outcomes. The public constructor asks
 * PermissionCheckKt.isPermissionGranted about fine location, activity recognition and background
 * location, then hands the answers to the private constructor, which keeps the first two for the
 * getters.
 */
package com.dranetec.sdk.events;

import android.Manifest;
import android.content.Context;

import com.dranetec.sdk.permissions.PermissionCheckKt;
import com.dranetec.sdk.service.events.ApiError;

/**
 * Event indicating result of permission request
 */
public final class PermissionRequestFinishedEvent extends ApiError {
    private final boolean locationPermissionGranted;
    private final boolean activityPermissionGranted;

    /**
     * Each check runs when the event is built, so the values are what isPermissionGranted reported
     * at that moment, and building the event again later can give different values.
     */
    public PermissionRequestFinishedEvent(Context context) {
        this(PermissionCheckKt.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION),
                PermissionCheckKt.isPermissionGranted(context, Manifest.permission.ACTIVITY_RECOGNITION),
                PermissionCheckKt.isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }

    private PermissionRequestFinishedEvent(boolean locationPermissionGranted,
                                           boolean activityPermissionGranted,
                                           boolean backgroundLocationGranted) {
        super("PermissionRequestFinishedEvent");
        this.locationPermissionGranted = locationPermissionGranted;
        this.activityPermissionGranted = activityPermissionGranted;
    }

    public boolean getActivityPermissionGranted() {
        return activityPermissionGranted;
    }

    public boolean getLocationPermissionGranted() {
        return locationPermissionGranted;
    }
}
