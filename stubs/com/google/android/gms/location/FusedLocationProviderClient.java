/*
 * Stand-in for Google Play services' fused location provider (see LocationServices): registers
 * each callback with the platform LocationManager's GPS provider and hands every fix to it as a
 * LocationResult. Without the location permission, LocationManager's SecurityException reaches the
 * caller.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location ->
            callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        // Only the platform GPS provider is used here, while Play services fuses GPS, network and
        // other sources.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
            request.intervalMillis, request.minUpdateDistanceMeters, listener, looper);
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
