// Stand-in for Google Play services location: the fused client, doing its work over Android's
// LocationManager (GPS and network providers), which a host such as Robolectric can feed.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    // Shared by all clients: callers may remove a callback through another client than the one
    // that registered it.
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private final Context context;
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Task<Void> task = new Task<>();
        removeLocationUpdates(callback);
        LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        try {
            listen(request.getInterval(), listener, looper);
            synchronized (listeners) {
                listeners.put(callback, listener);
            }
            task.setResult(null);
        } catch (SecurityException e) {
            task.setException(e);
        }
        return task;
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    /** The last known fix when there is one, otherwise the next fix a provider reports. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        Task<Location> task = new Task<>();
        try {
            Location last = newest(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER),
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            if (last != null) {
                task.setResult(last);
                return task;
            }
            LocationListener once = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    locationManager.removeUpdates(this);
                    task.setResult(location);
                }
            };
            listen(0L, once, context.getMainLooper());
        } catch (SecurityException e) {
            task.setException(e);
        }
        return task;
    }

    /** Registers the listener with the GPS and network providers that the device has. */
    private void listen(long intervalMillis, LocationListener listener, Looper looper) {
        for (String provider : locationManager.getAllProviders()) {
            if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, intervalMillis, 0f, listener, looper);
            }
        }
    }

    private static Location newest(Location a, Location b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.getElapsedRealtimeNanos() >= b.getElapsedRealtimeNanos() ? a : b;
    }
}
