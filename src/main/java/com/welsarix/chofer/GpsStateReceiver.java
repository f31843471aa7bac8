package com.welsarix.chofer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

/**
 * Escucha android.location.PROVIDERS_CHANGED mientras vive LocationUploadService
 * (que lo registra dinámicamente) y reporta el estado del GPS.
 */
public class GpsStateReceiver extends BroadcastReceiver {

    private static final String TAG = "WELSARIXGpsState";

    @Override
    public void onReceive(Context context, Intent intent) {
        reportarEstadoActual(context);
    }

    /** Lee si el proveedor GPS está activo; apagado queda como error de diagnóstico. */
    public static void reportarEstadoActual(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS off.
        boolean gpsActivo = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.i(TAG, "estado GPS: " + (gpsActivo ? "activado" : "desactivado"));
        if (!gpsActivo) {
            // Only the off state is written. Turning GPS back on records nothing, so the last
            // error stays until something else replaces it.
            UploadConfig.recordError(ctx, "gps_disabled");
        }
    }
}
