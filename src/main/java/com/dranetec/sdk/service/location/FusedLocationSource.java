/*
 * Adapts the Play Services fused location client to the LocationSensor contract, offering repeated
 * updates through subscribe/unsubscribe and a single suspended fix through fetchLocation. Both
 * paths use the same client and the same high-accuracy priority. subscribe and unsubscribe share
 * the locationCallback field, which holds the one callback this object has registered, or null
 * when none is active. fetchLocation bridges the client's task listeners to a Kotlin continuation,
 * so the caller either gets a Location or the task's exception.
 */
package com.dranetec.sdk.service.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dranetec.sdk.service.LocationSensor;

import com.google.android.gms.tasks.CancellationTokenSource;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.SafeContinuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.functions.Function1;

import java.util.concurrent.TimeUnit;

public final class FusedLocationSource implements LocationSensor<Location> {

    /**
     * Passed as the priority in both the repeating request and the one-shot current-location
     * request.
     */
    private static final int PRIORITY_HIGH_ACCURACY = 100;

    private final Context context;
    private FusedLocationProviderClient locationClient;
    /**
     * Non-null only while a subscription made here is registered, which lets a later subscribe or
     * unsubscribe remove it.
     */
    private LocationCallback locationCallback;

    public FusedLocationSource(Context context) {
        this.context = context;
        locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    @Override
    public void subscribe(int intervalSec, Function1<? super Location, Unit> block) {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(TimeUnit.SECONDS.toMillis((long) intervalSec));
        // Integer division halves the interval before converting, so 5 s gives 2000 ms and 1 s
        // gives a fastest interval of 0 ms.
        locationRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(intervalSec / 2L));
        locationRequest.setPriority(PRIORITY_HIGH_ACCURACY);

        // A second subscribe first removes the earlier callback, so at most one callback from this
        // object receives updates.
        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        }

        LatestLocationCallback callback = createCallback(block);
        // The main looper is passed, so the block runs on the main thread.
        locationClient.requestLocationUpdates(locationRequest, callback, context.getMainLooper());
        locationCallback = callback;
    }

    @Override
    public Object fetchLocation(Continuation<? super Location> completion) {
        // SafeContinuation lets the listeners resume either before or after getOrThrow is reached,
        // and tolerates a single resume.
        SafeContinuation<Location> continuation = new SafeContinuation<>(IntrinsicsKt.intercepted(completion));

        CancellationTokenSource cts = new CancellationTokenSource();

        locationClient.getCurrentLocation(
            PRIORITY_HIGH_ACCURACY,
            cts.getToken()
        ).addOnSuccessListener(
            new LastLocationSuccessListener<>(continuation)
        ).addOnFailureListener(
            new LastLocationFailureListener(continuation)
        );

        // Gives COROUTINE_SUSPENDED while the task is pending, or the value if a listener already
        // resumed; a failure already recorded is thrown here.
        Object result = continuation.getOrThrow();
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(completion);
        }
        return result;
    }

    @Override
    public void unsubscribe() {
        // Does nothing when not subscribed, and clearing the field keeps the next subscribe from
        // removing a stale callback.
        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        locationCallback = null;
    }

    private LatestLocationCallback createCallback(Function1<? super Location, Unit> block) {
        return new LatestLocationCallback(block);
    }

}
