package com.dranetec.sdk.models;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Data object that allows SDK to pass a message from internal functionality.
 * <p>
 * Use provided constants to indicate a meaning or inspect provided hint.
 */
public class HealthData implements EventData {
    /**
     * A constant that indicates restart is required.
     */
    public static final String RESTART_REQUIRED = "restart.required";
    /**
     * A message indicating that the user has denied location permission request.
     */
    public static final String LOCATION_PERMISSION_DENIED = "location.permission_denied";
    /**
     * A message indicating that the location tracking is disabled.
     */
    public static final String LOCATION_DISABLED = "location.disabled";
    /**
     * A message indicating that the location tracking is enabled.
     */
    public static final String LOCATION_ENABLED = "location.enabled";
    /**
     * A message indicating that the location permission was granted.
     */
    public static final String LOCATION_PERMISSION_GRANTED = "location.permission_granted";
    /**
     * A message indicating that the activity tracking permission was granted.
     */
    public final static String ACTIVITY_PERMISSION_GRANTED = "activity.permission_granted";
    /**
     * A message indicating that the activity tracking permission was denied.
     */
    public final static String ACTIVITY_PERMISSION_DENIED = "activity.permission_denied";
    /**
     * Tracking engine paused.
     */
    public final static String TRACKING_PAUSED = "outage.stopped";
    /**
     * Outage caused by a denial.
     */
    public final static String OUTAGE_DENIED = "outage.denied";
    /**
     * Outage caused by something being disabled.
     */
    public final static String OUTAGE_DISABLED = "outage.disabled";
    /**
     * Software outage.
     */
    public final static String SOFTWARE_FAILURE = "outage.software";
    /**
     * Resumption after a software outage.
     */
    public final static String SOFTWARE_RESOLUTION = "resumption.software";
    /**
     * Event indicating the start of syncing of Tracking settings
     */
    public final static String SETTINGS_START = "settings.start";
    /**
     * Event with hint from Push notification
     */
    public final static String PUSH_START = "push.start";
    /**
     * Status update
     */
    public final static String STATUS_UPDATE = "status.update";
    /**
     * Tracking has resumed
     */
    public final static String TRACKING_RESUMED = "tracking.resumed";
    /**
     * Power-saving mode status
     */
    public final static String BATTERY_SAVING_MODE = "battery.power_saving_mode_%s";
    /**
     * Health data denoting that the battery level is low
     */
    public final static String BATTERY_LOW = "battery.low";
    /**
     * Health data denoting that the battery level is back to normal
     */
    public final static String BATTERY_BACK_TO_NORMAL = "battery.back_to_normal";
    /**
     * Health data denoting that the phone is being charged
     */
    public final static String BATTERY_CHARGING = "battery.charging";
    /**
     * Health data denoting that the phone is not being charged
     */
    public final static String BATTERY_DISCHARGING = "battery.discharging";

    /**
     * SDK killed due to App crash
     */
    public final static String APP_CRASHED = "sdk.killed.crash";
    /**
     * SDK killed due to excessive resource usage
     */
    public final static String SDK_KILLED_EXCESSIVE = "sdk.killed.excessive_resource_usage";
    /**
     * SDK killed due to a change of the location permission
     */
    public final static String SDK_KILLED_BY_PERMISSIONS_CHANGE = "sdk.killed.by_permissions.location";
    /**
     * SDK restarted due to reboot
     */
    public final static String RESTARTED_BY_REBOOT = "sdk.restarted.by_os_reboot";
    /**
     * SDK restarted by the user
     */
    public final static String RESTARTED_BY_USER = "sdk.restarted.by_user";
    /**
     * Location is mocked
     */
    public final static String LOCATION_MOCKED = "location.mocked";
    /**
     * Location is NOT mocked
     */
    public final static String LOCATION_NOT_MOCKED = "location.not_mocked";

    /**
     * Location permission when in use is granted
     */
    public final static String LOCATION_PERMISSION_WHILE_IN_USE_GRANTED = "location.permission_granted_when_in_use";

    /**
     * Location permission is granted only when in use, while in background
     */
    public final static String LOCATION_PERMISSION_WHILE_IN_USE_BACKGROUND = "location.permission_when_in_use_background";
    /**
     * Resumption started
     */
    public final static String RESUMPTION_STARTED = "resumption.started";
    /**
     * Resumption granted
     */
    public final static String RESUMPTION_GRANTED = "resumption.granted";
    /**
     * SDK killed by the user
     */
    public final static String SDK_KILLED_BY_USER = "sdk.killed.by_user";
    /**
     * Sdk killed due to ANR
     * */
    public final static String SDK_KILLED_ANR = "sdk.killed.anr";
    /**
     * SDK killed due to low memory
     */
    public final static String SDK_KILLED_LOW_MEMORY = "sdk.killed.by_low_memory";
    /**
     * SDK killed
     */
    public static final String SDK_KILLED = "sdk.killed";

    /**
     * A map from a broadcast action to a hint.
     */
    public static final Map<String, String> HINT_FOR_ACTIONS = new HashMap<>(4);

    static {
        // Maps a system broadcast action to the hint sent with it. An action not listed here gets
        // null from get, so callers need a fallback hint.
        HINT_FOR_ACTIONS.put(Intent.ACTION_MY_PACKAGE_REPLACED, "application.updated");
        HINT_FOR_ACTIONS.put(Intent.ACTION_LOCALE_CHANGED, "locale.changed");
    }

    /**
     * Health event value.
     */
    public final String value;
    /**
     * A text hint that identifies the cause.
     */
    public final String hint;
    /**
     * Human readable description
     */
    public final String description;

    /**
     * Leaves description null. It plays no part in equals or hashCode, so this is equal to a
     * three-argument instance with the same value and hint.
     */
    public HealthData(String value, String hint) {
        this.value = value;
        this.hint = hint;
        this.description = null;
    }

    /**
     * Description is kept only for callers reading the field. Equality and toString ignore it.
     */
    public HealthData(String value, String hint, String description) {
        this.value = value;
        this.hint = hint;
        this.description = description;
    }

    /**
     * Only value and hint decide equality, and description is not compared. The getClass check
     * means an instance of a subclass never equals a plain HealthData, even with the same value
     * and hint.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HealthData healthData = (HealthData) o;
        return Objects.equals(value, healthData.value) &&
                Objects.equals(hint, healthData.hint);
    }

    /**
     * Hashes the same two fields equals compares. A field added to equals must be added here too,
     * or equal objects could hash differently.
     */
    @Override
    public int hashCode() {
        return Objects.hash(value, hint);
    }

    /**
     * Prints value and hint only. Description is left out, so two events that differ only in
     * description print the same.
     */
    @Override
    public String toString() {
        return "HealthData{" +
                "value='" + value + '\'' +
                ", hint='" + hint + '\'' +
                '}';
    }
}
