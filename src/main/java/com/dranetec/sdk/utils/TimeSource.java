/*
 * Abstracts monotonic and wall-clock time so callers can substitute readings.
 */
package com.dranetec.sdk.utils;

public interface TimeSource {
    long getElapsedRealtimeNanos();

    long getCurrentTimeMillis();
}
