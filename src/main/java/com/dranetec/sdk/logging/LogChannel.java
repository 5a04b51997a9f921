/*
 * Severity levels that Logger.log maps one-to-one onto the Log.v, d, i, w and e calls.
 */
package com.dranetec.sdk.logging;

public enum LogChannel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
