/*
 * Outcomes a device sync can report: done, failed, skipped by config, or no connection.
 */
package com.dranetec.sdk.service.sync;

public enum SyncResult {
    SUCCESS, FAILURE, IGNORED, NO_CONNECTION
}
