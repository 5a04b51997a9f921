/*
 * Reasons that can start a device sync; broadcasts carry them by ordinal, so order matters.
 */
package com.dranetec.sdk.service.sync;

public enum SyncTrigger {
    GET_INSTANCE, APP_START, APP_STOP, APP_CALL, PERIODIC_WHILE_TRACKING, PERIODIC_WHILE_TRACKING_ON_LOW_BATTERY
}
