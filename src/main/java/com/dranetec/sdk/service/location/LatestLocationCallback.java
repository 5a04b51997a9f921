/*
 * Receives batches of fused location updates and passes only the newest fix of each batch to the
 * block given at subscription, ranked by elapsed-realtime nanoseconds.
 */
package com.dranetec.sdk.service.location;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Iterator;

public final class LatestLocationCallback extends LocationCallback {

    final Function1<Location, Unit> block;

    @SuppressWarnings("unchecked")
    LatestLocationCallback(Function1<? super Location, Unit> block) {
        this.block = (Function1<Location, Unit>) block;
    }

    @Override
    public void onLocationResult(LocationResult p0) {
        super.onLocationResult(p0);

        // Pick the newest location of the batch by elapsed realtime.
        Iterator<Location> iterator = p0.getLocations().iterator();
        // Stays null for an empty batch, and then the block is not called.
        Location latest = null;
        if (iterator.hasNext()) {
            latest = iterator.next();
            long latestNanos = latest.getElapsedRealtimeNanos();
            while (iterator.hasNext()) {
                Location candidate = iterator.next();
                long candidateNanos = candidate.getElapsedRealtimeNanos();
                // Strict comparison keeps the earlier fix on a tie; with stamps 5, 9 and 7 the fix
                // stamped 9 is chosen.
                if (latestNanos < candidateNanos) {
                    latest = candidate;
                    latestNanos = candidateNanos;
                }
            }
        }
        if (latest != null) {
            block.invoke(latest);
        }
    }

}
