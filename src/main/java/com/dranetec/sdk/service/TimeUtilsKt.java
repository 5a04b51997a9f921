/*
 * Converts a count of seconds held in any Number to milliseconds; fractions are truncated first,
 * so 1.9 becomes 1 and then 1000.
 */
package com.dranetec.sdk.service;

import java.util.concurrent.TimeUnit;

public final class TimeUtilsKt {
    public static final long secondsToMillis(Number $this$secondsToMillis) {
        return convertSecondsToMillis($this$secondsToMillis);
    }

    private static final long convertSecondsToMillis(Number $this$convertSecondsToMillis) {
        return TimeUnit.SECONDS.toMillis($this$convertSecondsToMillis.longValue());
    }
}
