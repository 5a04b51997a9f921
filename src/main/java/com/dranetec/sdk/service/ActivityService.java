/*
 * Two-call lifecycle shared by services the SDK starts and stops.
 */
package com.dranetec.sdk.service;

public interface ActivityService {
    void start();

    void stop();
}
