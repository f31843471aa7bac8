package com.welsarix.chofer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin nativo para mantener el wake lock del CPU mientras la app
 * está en background.
 *
 * Uso desde JS:
 *   await WakeLockPlugin.acquire();
 *   await WakeLockPlugin.release();
 *   const { ignoring } = await WakeLockPlugin.isIgnoringBatteryOptimizations();
 *   await WakeLockPlugin.requestIgnoreBatteryOptimizations();
 *
 * `acquire()` adquiere un wake lock parcial para mantener el CPU
 * despierto.
 */
@CapacitorPlugin(name = "WakeLockPlugin")
public class WakeLockPlugin extends Plugin {

    private static final String TAG = "WelsarixWakeLock";
    private static final String LOCK_TAG = "WelsaRix::TrackingWakeLock";

    /**
     * Techo de duración del wake lock (6 h), para que no quede retenido
     * indefinidamente si no se llama a release().
     */
    private static final long DEFAULT_TIMEOUT_MS = 6L * 60L * 60L * 1000L;

    private PowerManager.WakeLock wakeLock;

    @PluginMethod
    public void acquire(PluginCall call) {
        try {
            // Techo configurable; 0/negativo → default.
            // optLong: JS numbers that fit an int arrive as Integer, which PluginCall.getLong ignores.
            long timeoutMs = call.getData().optLong("timeoutMs", DEFAULT_TIMEOUT_MS);
            if (timeoutMs <= 0) timeoutMs = DEFAULT_TIMEOUT_MS;
            // The lock object is created once per plugin instance and reused, so release() always
            // acts on the same lock acquire() took.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
                // Not reference-counted: repeated acquire calls never stack, and one release frees
                // the lock no matter how many acquires came before.
                wakeLock.setReferenceCounted(false);
            }
            // Sólo adquiere si no estaba ya adquirido, siempre con timeout finito.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire(timeoutMs);
                Log.i(TAG, "acquire OK (timeout=" + timeoutMs + "ms)");
            } else {
                Log.i(TAG, "acquire skipped — ya estaba adquirido");
            }
            JSObject ret = new JSObject();
            ret.put("held", wakeLock.isHeld());
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "acquire error: " + e.getMessage());
            call.reject("No se pudo adquirir el wake lock: " + e.getMessage());
        }
    }

    @PluginMethod
    public void release(PluginCall call) {
        try {
            // The lock may already have ended through its timeout, so isHeld is checked first to
            // avoid releasing a lock that is not held.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.i(TAG, "release OK");
            } else {
                Log.i(TAG, "release skipped — no estaba adquirido");
            }
            JSObject ret = new JSObject();
            ret.put("held", wakeLock != null && wakeLock.isHeld());
            call.resolve(ret);
        } catch (Exception e) {
            Log.w(TAG, "release warning: " + e.getMessage());
            JSObject ret = new JSObject();
            ret.put("held", false);
            call.resolve(ret);
        }
    }

    /**
     * Abre el diálogo de Android para que el chofer exima a la app de la
     * optimización de batería, si todavía no lo está.
     */
    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        try {
            Context ctx = getContext();
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            String pkg = ctx.getPackageName();
            boolean alreadyIgnoring = pm.isIgnoringBatteryOptimizations(pkg);
            JSObject ret = new JSObject();
            ret.put("alreadyIgnoring", alreadyIgnoring);
            if (!alreadyIgnoring) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + pkg));
                // NEW_TASK is required because the plugin context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                Log.i(TAG, "requestIgnoreBatteryOptimizations dialog abierto");
            } else {
                Log.i(TAG, "requestIgnoreBatteryOptimizations ya estaba en whitelist");
            }
            // Resolves right after opening the dialog, so alreadyIgnoring=false does not mean the
            // user refused; query isIgnoringBatteryOptimizations later to see the choice.
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "requestIgnoreBatteryOptimizations error: " + e.getMessage());
            call.reject("No se pudo abrir el dialog de optimización de batería: " + e.getMessage());
        }
    }

    @PluginMethod
    public void isIgnoringBatteryOptimizations(PluginCall call) {
        try {
            Context ctx = getContext();
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            JSObject ret = new JSObject();
            ret.put("ignoring", pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
            call.resolve(ret);
        } catch (Exception e) {
            Log.w(TAG, "isIgnoringBatteryOptimizations error: " + e.getMessage());
            JSObject ret = new JSObject();
            // On error this reports false, meaning "not exempt", so callers treat an unknown state
            // as needing the request.
            ret.put("ignoring", false);
            call.resolve(ret);
        }
    }
}
