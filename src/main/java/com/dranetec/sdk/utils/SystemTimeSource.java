/*
 * Supplies TimeSource readings from the Android monotonic elapsed-realtime clock, which counts
 * deep sleep, and from the wall clock.
 */
package com.dranetec.sdk.utils;

import android.os.SystemClock;

public final class SystemTimeSource implements TimeSource {
    @Override
    public long getElapsedRealtimeNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }

    @Override
    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
