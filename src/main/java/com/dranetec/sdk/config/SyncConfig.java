/*
 * Holds the automatic sync settings: on/off flags for several sync triggers and the matching
 * interval and debounce values. Each field starts from an SDK resource and maps to a snake_case
 * key for Gson. asJson writes the same keys by hand, and toString reuses it, so logging an
 * instance prints its JSON form.
 */
package com.dranetec.sdk.config;

import android.content.res.Resources;

import com.dranetec.sdk.R;
import com.dranetec.sdk.utils.DraneTecInitProvider;

import com.google.gson.annotations.SerializedName;

/**
 * Every field starts from an SDK resource, so DraneTecInitProvider.appContext must be set before
 * any instance is built. This includes the instance that SdkConfig creates in its own field
 * initializer.
 */
public class SyncConfig {

    // Defaults are read from the SDK's resources
    @SerializedName("sync_auto_enabled")
    public boolean autoSyncIsEnabled = getR().getBoolean(R.bool.dranetec_sync_auto_enabled);
    @SerializedName("sync_auto_interval_debounce")
    public int syncDebounceInterval = getR().getInteger(R.integer.dranetec_sync_auto_interval_debounce);
    @SerializedName("sync_auto_enabled_pk")
    public boolean shouldSyncOnGetInstanceCall = getR().getBoolean(R.bool.dranetec_sync_auto_enabled_pk);
    @SerializedName("sync_auto_enabled_launch")
    public boolean shouldSyncOnApplicationInit = getR().getBoolean(R.bool.dranetec_sync_auto_enabled_launch);
    @SerializedName("sync_auto_enabled_tracking_active")
    public boolean shouldSyncWhileTracking = getR().getBoolean(R.bool.dranetec_sync_auto_enabled_tracking_active);
    @SerializedName("sync_auto_enabled_tracking_active_push_off")
    public boolean shouldSyncWhileTrackingOnLowBattery =
            getR().getBoolean(R.bool.dranetec_sync_auto_enabled_tracking_active_push_off);
    @SerializedName("sync_auto_interval_tracking_active")
    public int syncWhileTrackingInterval = getR().getInteger(R.integer.dranetec_sync_auto_interval_tracking_active);
    @SerializedName("sync_auto_interval_tracking_active_push_off")
    public int syncWhileTrackingIntervalOnLowBattery =
            getR().getInteger(R.integer.dranetec_sync_auto_interval_tracking_active_push_off);

    /**
     * Called once per field initializer, so building one instance performs eight separate resource
     * lookups through the application context.
     */
    private static Resources getR() {
        return DraneTecInitProvider.applicationContext.getResources();
    }

    public String asJson() {
        return "{" +
                "\"sync_auto_enabled\":" + (autoSyncIsEnabled ? "true" : "false") + "," +
                "\"sync_auto_interval_debounce\":" + syncDebounceInterval + "," +
                "\"sync_auto_enabled_pk\":" + (shouldSyncOnGetInstanceCall ? "true" : "false") + "," +
                "\"sync_auto_enabled_launch\": " + (shouldSyncOnApplicationInit ? "true" : "false") + "," +
                "\"sync_auto_enabled_tracking_active\": " + (shouldSyncWhileTracking ? "true" : "false") + "," +
                "\"sync_auto_enabled_tracking_active_push_off\": " +
                (shouldSyncWhileTrackingOnLowBattery ? "true" : "false") + "," +
                "\"sync_auto_interval_tracking_active\": " + syncWhileTrackingInterval + "," +
                "\"sync_auto_interval_tracking_active_push_off\": " + syncWhileTrackingIntervalOnLowBattery +
                "}";
    }

    /**
     * Returning the JSON means SdkConfig.setSyncConfig's debug message shows the new settings as
     * JSON.
     */
    @Override
    public String toString() {
        return asJson();
    }
}
