package com.dranetec.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Epoch-millisecond instant, ordered by its millis and formatted as UTC ISO 8601 text.
 */
public final class IsoTimestamp implements Comparable<IsoTimestamp> {

    private final long timeSinceEpochMillis;
    public static final TimestampFactory Factory = new TimestampFactory(null);
    /**
     * Shared formatter, used under its own lock since SimpleDateFormat is not thread-safe. The
     * literal 'Z' is correct only because the static block pins the zone to UTC. Locale.US keeps
     * digits and separators ASCII.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    public IsoTimestamp(long timeSinceEpochMillis) {
        this.timeSinceEpochMillis = timeSinceEpochMillis;
    }

    public final String toIsoString() {
        // E.g. 0 formats as "1970-01-01T00:00:00.000Z".
        String isoTime;
        synchronized (dateFormat) {
            isoTime = dateFormat.format(new Date(timeSinceEpochMillis));
        }
        Intrinsics.checkExpressionValueIsNotNull(isoTime, "dateFormat.format(Date(timeSinceEpochMillisec))");
        return isoTime;
    }

    @Override
    public int compareTo(@NotNull IsoTimestamp other) {
        Intrinsics.checkNotNullParameter(other, "other");
        return Intrinsics.compare(this.timeSinceEpochMillis, other.timeSinceEpochMillis);
    }

    public final long getTimeSinceEpochMillis() {
        return this.timeSinceEpochMillis;
    }

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static final class TimestampFactory {

        // Converts an elapsed-realtime stamp to epoch millis using the source's current clock readings
        public final IsoTimestamp fromOsTime(long elapsedNanos, @NotNull TimeSource osTime) {
            Intrinsics.checkNotNullParameter(osTime, "osTime");
            // Subtracts the stamp's age, taken from the elapsed clock, from current wall time. A
            // stamp later than the elapsed reading yields a future time.
            long epochMillis = osTime.getCurrentTimeMillis() - (TimeUnit.NANOSECONDS.toMillis(osTime.getElapsedRealtimeNanos() - elapsedNanos));
            return new IsoTimestamp(epochMillis);
        }

        private TimestampFactory() {
        }

        public TimestampFactory(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
