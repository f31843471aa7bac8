/*
 * Stand-in for Google Play services' fused location provider, which lives in the Play services app
 * on a device and is not on this machine. Only the members that LocationUploadService calls; fixes
 * come from the platform LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
