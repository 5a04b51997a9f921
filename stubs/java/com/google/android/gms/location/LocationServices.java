// Stand-in for Google Play services location (the host program and device behind it don't exist
// here): hands out the fused client, which works over Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
