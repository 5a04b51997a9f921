/*
 * Keeps one shared SDK configuration: endpoint URLs plus the sync, location, event and timeout
 * settings. getInstance creates it on the first call, reads the base URL from the dranetec.baseUrl
 * system property (or a built-in default) and derives every endpoint from that base. Later calls
 * return the same object and only swap in a sync or location config when a non-null one is passed.
 */
package com.dranetec.sdk.config;

import com.dranetec.sdk.logging.DebugLog;

import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SdkConfig implements Serializable {
    private static final int VERSION = 2;
    /**
     * Assigned only by getInstance and never cleared here, so the base URL is read just once, on
     * the first call.
     */
    private static SdkConfig instance;
    public LocationConfig locationConfig = new LocationConfig();
    public TimeoutConfig timeoutConfig;
    public String authenticateUrl;
    public String deviceInfoUrl;
    public String deviceSettingsUrl;
    private String baseUrl;
    private SyncConfig syncConfig = new SyncConfig();
    private EventConfig eventConfig;

    private static SdkConfig createDefault() {
        SdkConfig config = new SdkConfig();
        // This must run before updateUrls, which writes the event URLs into this object through
        // getEventConfig(). Without it, that call would dereference null.
        config.setEventConfig(EventConfig.create());
        config.locationConfig = new LocationConfig();
        config.timeoutConfig = TimeoutConfig.getInstance();
        TimeUnit.MINUTES.toMillis(55L);
        return config;
    }

    public static SdkConfig getInstance(SyncConfig syncConfig, LocationConfig locationConfig) {
        if (instance == null) {
            instance = createDefault();
            instance.baseUrl = System.getProperty("dranetec.baseUrl", "https://api.tracking.example/");
            updateUrls(instance.baseUrl);
        }
        // This applies on every call, not only the first: a non-null argument replaces the stored
        // config, and null keeps the current one.
        if (syncConfig != null) {
            instance.syncConfig = syncConfig;
        }
        if (locationConfig != null) {
            instance.locationConfig = locationConfig;
        }
        return instance;
    }

    /**
     * Each URL is the base with a suffix appended as is, so the base must end in '/'. For example,
     * a base of "B/" gives "B/device-info/", "B/authenticate", "B/device-settings", "B/events" and
     * "B/custom-events".
     */
    private static void updateUrls(String baseUrl) {
        instance.deviceInfoUrl = String.format(Locale.US, "%sdevice-info/", baseUrl);

        instance.authenticateUrl = String.format(Locale.US, "%sauthenticate", baseUrl);
        instance.deviceSettingsUrl = String.format(Locale.US, "%sdevice-settings", baseUrl);
        instance.getEventConfig().eventsUrl = String.format(Locale.US, "%sevents", baseUrl);
        instance.getEventConfig().setCustomEventsUrl(String.format(Locale.US, "%scustom-events", baseUrl));
    }

    private void setEventConfig(EventConfig eventConfig) {
        this.eventConfig = eventConfig;
    }

    public int getVersion() {
        return VERSION;
    }

    public SyncConfig getSyncConfig() {
        return syncConfig;
    }

    public EventConfig getEventConfig() {
        return eventConfig;
    }

    public void setSyncConfig(SyncConfig syncConfig) {
        DebugLog.v("HTConfig", "Updating config with config " + syncConfig);
        this.syncConfig = syncConfig;
    }
}
