/*
 * Lets the web layer start and stop location reporting. start checks that apiUrl and token are
 * present and non-empty. It stores them, plus the optional interval and distance, in
 * UploadConfig's preferences, then starts LocationUploadService in the foreground. stop deletes
 * the token and stops the service. From load until handleOnDestroy, an app-private receiver turns
 * each EVENT_TOKEN_EXPIRED broadcast from the service into a tokenExpired event for JS listeners.
 */
package com.welsarix.chofer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin nativo con el que la capa web entrega la sesión del chofer al
 * servicio de reporte de ubicación.
 *
 * Uso desde JS:
 *   await LocationUploadPlugin.start({ apiUrl, token, intervalSeconds, distanceMeters });
 *   await LocationUploadPlugin.stop();
 *   LocationUploadPlugin.addListener('tokenExpired', () => ...);
 *
 * `tokenExpired` llega cuando el backend responde 401/403: el envío queda
 * pausado hasta que un nuevo `start` entregue otro token.
 */
@CapacitorPlugin(name = "LocationUploadPlugin")
public class LocationUploadPlugin extends Plugin {

    private static final String TAG = "WelsarixLocationUpload";

    /**
     * Created and registered in load and unregistered in handleOnDestroy, so load must have run
     * before the plugin is destroyed.
     */
    private BroadcastReceiver tokenExpiredReceiver;

    @Override
    public void load() {
        tokenExpiredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.w(TAG, "token expirado — se avisa a la capa web");
                // The event carries an empty payload; listeners learn only that the token expired.
                notifyListeners("tokenExpired", new JSObject());
            }
        };
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(getContext(), tokenExpiredReceiver,
            new IntentFilter(LocationUploadService.EVENT_TOKEN_EXPIRED), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void handleOnDestroy() {
        getContext().unregisterReceiver(tokenExpiredReceiver);
    }

    @PluginMethod
    public void start(PluginCall call) {
        String apiUrl = call.getString("apiUrl");
        String token = call.getString("token");
        // Rejecting here, before any write, leaves stored preferences untouched and starts no
        // service.
        if (apiUrl == null || apiUrl.isEmpty() || token == null || token.isEmpty()) {
            call.reject("apiUrl y token son obligatorios");
            return;
        }
        try {
            Context ctx = getContext();
            // All session values go through one editor; when interval or distance is absent, the
            // value already stored is left as it was.
            SharedPreferences.Editor editor = UploadConfig.prefs(ctx).edit()
                .putString(UploadConfig.KEY_API_URL, apiUrl);
            Integer intervalSeconds = call.getInt("intervalSeconds");
            if (intervalSeconds != null) editor.putInt(UploadConfig.KEY_INTERVAL_S, intervalSeconds);
            Integer distanceMeters = call.getInt("distanceMeters");
            if (distanceMeters != null) editor.putInt(UploadConfig.KEY_DISTANCE_M, distanceMeters);
            editor.apply();
            // The token is stored after the other values have been applied.
            UploadConfig.setToken(ctx, token);
            ContextCompat.startForegroundService(ctx, new Intent(ctx, LocationUploadService.class));
            Log.i(TAG, "sesión entregada — LocationUploadService iniciado");
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "start error: " + e.getMessage());
            call.reject("No se pudo iniciar el reporte de ubicación: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        // Sin token, ServiceHealthWorker ya no vuelve a arrancar el servicio.
        UploadConfig.prefs(ctx).edit().remove(UploadConfig.KEY_AUTH_TOKEN).apply();
        // Stopping a service that is not running has no effect, so stop can be called at any time.
        ctx.stopService(new Intent(ctx, LocationUploadService.class));
        Log.i(TAG, "sesión terminada — LocationUploadService detenido");
        call.resolve();
    }
}
