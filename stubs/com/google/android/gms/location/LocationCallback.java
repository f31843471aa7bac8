/*
 * Stand-in for Google Play services' LocationCallback (see LocationServices).
 */
package com.google.android.gms.location;

import androidx.annotation.NonNull;

public abstract class LocationCallback {

    public void onLocationResult(@NonNull LocationResult result) {}
}
