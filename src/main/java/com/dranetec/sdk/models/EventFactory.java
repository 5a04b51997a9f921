/*
 * Builds Event objects for activity, health and location readings. Each event gets a random UUID
 * string as its id and a time string formatted by the shared StaticUtilsAdapter. Play services
 * activity codes are translated through ACTIVITY_MAPPING, and location events also capture the
 * current battery level from the injected BatteryMonitor. Activity and location builders return
 * null instead of an event when the input cannot be mapped or the coordinates fail validation.
 */
package com.dranetec.sdk.models;

import android.annotation.SuppressLint;
import android.location.Location;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.dranetec.sdk.battery.BatteryMonitor;
import com.dranetec.sdk.logging.DebugLog;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unchecked", "TryWithIdenticalCatches", "unused", "WeakerAccess"})
public class EventFactory {
    private static final String TAG = "EventFactory";
    // Matches the six entries put into ACTIVITY_MAPPING below.
    private static final int TRACKED_ACTIVITIES_NUMBER = 6;
    @SuppressLint("UseSparseArrays")
    public static final Map<Integer, ActivityType> ACTIVITY_MAPPING = new HashMap<>(TRACKED_ACTIVITIES_NUMBER);
    static {
        // Other DetectedActivity codes, such as ON_FOOT or TILTING, have no entry and so produce
        // no activity event.
        ACTIVITY_MAPPING.put(DetectedActivity.ON_BICYCLE, ActivityType.cycle);
        ACTIVITY_MAPPING.put(DetectedActivity.STILL, ActivityType.stop);
        ACTIVITY_MAPPING.put(DetectedActivity.IN_VEHICLE, ActivityType.drive);
        ACTIVITY_MAPPING.put(DetectedActivity.RUNNING, ActivityType.run);
        ACTIVITY_MAPPING.put(DetectedActivity.WALKING, ActivityType.walk);
        ACTIVITY_MAPPING.put(DetectedActivity.UNKNOWN, ActivityType.unknown);
    }

    private final BatteryMonitor batteryLevelProvider;

    public EventFactory(final BatteryMonitor batteryMonitor) {
        batteryLevelProvider = batteryMonitor;
    }

    private Event getEventWithData(EventData eventData, long timestamp) {
        final String uuid = StaticUtilsAdapter.shared.randomUuid().toString();
        // This is the only builder that first passes the timestamp through elapsedToEpochMillis;
        // the location and explicit-type builders format the value they are given directly.
        timestamp = StaticUtilsAdapter.shared.elapsedToEpochMillis(timestamp);
        final String recordTime = StaticUtilsAdapter.shared.formatIsoTime(timestamp);
        return new Event(uuid, recordTime, Event.ACTIVITY_TYPE, eventData);
    }

    private Event getHealthEventForTime(String key, String time, String value, String status) {
        final String uuid = StaticUtilsAdapter.shared.randomUuid().toString();
        final HealthData healthData = new HealthData(key, value, status);
        return new Event(uuid, time, Event.HEALTH_TYPE, healthData);
    }

    private Event getLocationEventWithData(EventData eventData, long timeMillis) {
        final String uuid = StaticUtilsAdapter.shared.randomUuid().toString();
        final String recordTime = StaticUtilsAdapter.shared.formatIsoTime(timeMillis);
        return new Event(uuid, recordTime, Event.LOCATION_TYPE, eventData);
    }


    public Event getActivityEvent(ActivityTransitionEvent result, StepsData stepsData) {
        final Integer detectedType = result.getActivityType();
        final ActivityType actType = EventFactory.ACTIVITY_MAPPING.get(detectedType);
        // An activity code missing from the mapping yields null, so callers must be ready for no
        // event.
        if(actType == null) return null;

        return getEventWithData(new ActivityData(actType, stepsData), result.getElapsedRealTimeNanos());
    }

    @SuppressWarnings("SameParameterValue")
    public Event getActivityEvent(ActivityType actType, StepsData stepsData, long timestamp) {
        final ActivityData eventData = new ActivityData(actType, stepsData);
        final String uuid = StaticUtilsAdapter.shared.randomUuid().toString();
        final String recordTime = StaticUtilsAdapter.shared.formatIsoTime(timestamp);
        return new Event(uuid, recordTime, Event.ACTIVITY_TYPE, eventData);
    }

    public Event getHealthEvent(final String key, final String value) {
        // Uses the current time and a null status.
        return getHealthEventForTime(key, StaticUtilsAdapter.shared.nowIsoTime(), value, null);
    }

    // The public time-based variant formats timeMillis and then calls the private String-time
    // builder, passing description on as the status.
    public Event getHealthEventForTime(final String key, final long timeMillis, final String value,
    final String description) {
        return getHealthEventForTime(key, StaticUtilsAdapter.shared.formatIsoTime(timeMillis), value, description);
    }

    @SuppressWarnings("unused")
    public Event getHealthEventForTime(final String key, final String value, final long timeMillis) {
        return getHealthEventForTime(key, timeMillis, value, null);
    }

    public Event getLocationEventFromLocation(final Location loc, final Boolean isMock) {
        final LocationData eventData;
        // Only NumberFormatException is caught, which GeoJSONLocation throws for out-of-range
        // coordinates. For example, a latitude of 91 makes this method return null.
        try {
            eventData = new LocationData(loc.getSpeed(), loc.getBearing(), loc.getAccuracy(),
                    isMock,
                    new GeoJSONLocation(loc), batteryLevelProvider.getBatteryLevel());
        } catch (NumberFormatException e) {
            DebugLog.d(TAG, "Can't create Location event because of error " + e.getLocalizedMessage());
            return null;
        }

        // The event time is taken straight from loc.getTime().
        return getLocationEventWithData(eventData, loc.getTime());
    }
}
