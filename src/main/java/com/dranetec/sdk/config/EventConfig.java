package com.dranetec.sdk.config;

/**
 * Holds the event endpoint URLs.
 * Fields are public for simple access
 */
public class EventConfig
        extends BaseConfig {
    public String eventsUrl;
    /**
     * Only code in this package can set this, as SdkConfig.updateUrls does. eventsUrl is written
     * directly.
     */
    private String customEventsUrl;

    static EventConfig create() {
        return new EventConfig();
    }

    public String getCustomEventsUrl() {
        return customEventsUrl;
    }

    /* package */ void setCustomEventsUrl(String customEventsUrl) {
        this.customEventsUrl = customEventsUrl;
    }
}
