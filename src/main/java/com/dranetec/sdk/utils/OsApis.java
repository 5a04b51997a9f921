/*
 * Abstracts the device and manifest queries implemented by DeviceInfoImpl.
 */
package com.dranetec.sdk.utils;

public interface OsApis {
    Boolean hasBackgroundLocationPermission();

    Boolean lacksLocationServiceType();

    String getAndroidId();
}
