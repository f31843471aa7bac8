package com.welsarix.chofer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Verificador periódico de LocationUploadService.
 *
 * Mientras haya sesión activa (apiUrl y token presentes) y no esté
 * pausada por un 401, este Worker vuelve a poner el service en marcha.
 * Al terminar cada ejecución se reagenda a sí mismo para dentro de
 * `INTERVAL_MIN` minutos, condicionado a que haya red
 * (NetworkType.CONNECTED).
 */
public class ServiceHealthWorker extends Worker {
    private static final String TAG = "PortimantaHealth";
    public static final String UNIQUE_NAME = "service_health_check";
    private static final long INTERVAL_MIN = 3;

    public ServiceHealthWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences p = UploadConfig.prefs(ctx);
        String apiUrl = p.getString(UploadConfig.KEY_API_URL, null);
        String authToken = p.getString(UploadConfig.KEY_AUTH_TOKEN, null);
        boolean pausedFor401 = p.getBoolean(UploadConfig.KEY_PAUSED_401, false);

        // Each early return still reschedules, so the check keeps running while logged out and
        // resumes by itself once a token appears.
        if (apiUrl == null || authToken == null) {
            Log.i(TAG, "sin sesión activa — no se arranca");
            scheduleNext(ctx);
            return Result.success();
        }
        if (pausedFor401) {
            Log.i(TAG, "sesión pausada por 401 — no se arranca");
            scheduleNext(ctx);
            return Result.success();
        }

        try {
            Intent svc = new Intent(ctx, LocationUploadService.class);
            // Calls startForegroundService even when the service may already be running; Android
            // delivers a new start to a live service instead of creating a second one, so each
            // cycle is a cheap liveness check.
            ContextCompat.startForegroundService(ctx, svc);
            Log.i(TAG, "LocationUploadService verificado/reiniciado por worker");
        } catch (Throwable t) {
            Log.e(TAG, "fallo al arrancar service desde worker: " + t.getMessage());
        }
        scheduleNext(ctx);
        return Result.success();
    }

    /**
     * Encola el primer ciclo. `ExistingWorkPolicy.KEEP` evita duplicados:
     * si ya hay uno pendiente con este uniqueName, no se reemplaza.
     */
    public static void schedule(Context context) {
        enqueue(context, ExistingWorkPolicy.KEEP);
    }

    /**
     * Reagenda el siguiente ciclo. Usa REPLACE para que la cadena quede
     * con un único trabajo pendiente.
     */
    private static void scheduleNext(Context context) {
        // REPLACE is needed because this runs from inside the current work under the same unique
        // name; KEEP would see that work still unfinished and drop the new request.
        enqueue(context, ExistingWorkPolicy.REPLACE);
    }

    private static void enqueue(Context context, ExistingWorkPolicy policy) {
        // With the CONNECTED constraint the delay is a minimum: offline, the next run waits until
        // the network comes back.
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(ServiceHealthWorker.class)
            .setConstraints(constraints)
            .setInitialDelay(INTERVAL_MIN, TimeUnit.MINUTES)
            .build();
        WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_NAME, policy, req);
        Log.i(TAG, "ServiceHealthWorker agendado (en " + INTERVAL_MIN + " min, condicionado a que haya red) [policy=" + policy + "]");
    }
}
