package com.dranetec.sdk.service.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dranetec.sdk.service.LocationSensor;

import j.r;
import j.u.d_2;
import j.u.i_2;
import j.u.j.b;
import j.u.k.a.h_2;
import j.x.c.l_2;

import java.util.concurrent.TimeUnit;

/**
 * Location source backed by the fused provider; at most one update callback is registered at a
 * time.
 */
public final class FusedLocationSource implements LocationSensor<Location> {

    /**
     * Same value as the fused provider's high-accuracy priority constant.
     */
    private static final int PRIORITY_HIGH_ACCURACY = 100;

    private final Context context;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;

    public FusedLocationSource(Context context) {
        this.context = context;
        locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    @Override
    public void subscribe(int intervalSec, l_2<? super Location, r> block) {
        LocationRequest locationRequest = LocationRequest.g();
        // Both values come from intervalSec. Integer division applies to the second, so 7 s gives
        // 7000 and 3000 ms.
        locationRequest.r(TimeUnit.SECONDS.toMillis((long) intervalSec));
        locationRequest.o(TimeUnit.SECONDS.toMillis(intervalSec / 2L));
        locationRequest.u(PRIORITY_HIGH_ACCURACY);

        // Re-subscribing first removes the previous callback, so the old block stops receiving
        // locations before the new one is registered.
        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        }

        LatestLocationCallback callback = createCallback(block);
        // Updates arrive on the main looper, so the block runs on the main thread.
        locationClient.requestLocationUpdates(locationRequest, callback, context.getMainLooper());
        locationCallback = callback;
    }

    @Override
    public Object fetchLocation(d_2<? super Location> completion) {
        // Resumed exactly once, by either the success or the failure listener below.
        i_2 continuation = new i_2<>(b.b(completion));

        f.e.a.b.h.b cts = new f.e.a.b.h.b();

        locationClient.getCurrentLocation(
            PRIORITY_HIGH_ACCURACY,
            cts.a()
        ).f(
            new LastLocationSuccessListener<>(continuation)
        ).d(
            new LastLocationFailureListener(continuation)
        );

        Object result = continuation.a();
        if (result == b.c()) {
            h_2.c(completion);
        }
        return result;
    }

    @Override
    public void unsubscribe() {
        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        locationCallback = null;
    }

    private LatestLocationCallback createCallback(l_2<? super Location, r> block) {
        return new LatestLocationCallback(block);
    }

}
