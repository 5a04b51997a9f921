package com.dranetec.sdk.models;

/**
 * The payload of an Event: activity, location or health data.
 */
public interface EventData {
}
