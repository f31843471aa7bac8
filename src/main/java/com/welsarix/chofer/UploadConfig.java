package com.welsarix.chofer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Constantes y helpers de SharedPreferences para la configuración y el
 * diagnóstico de la subida de ubicaciones.
 *
 * Las preferencias viven bajo {@code welsarix_upload_v1} sobre el
 * app context, así que sobreviven al ciclo de vida de la Activity y
 * de los Plugins de Capacitor.
 */
public class UploadConfig {

    private static final String PREFS = "welsarix_upload_v1";

    public static final String KEY_API_URL = "apiUrl";
    public static final String KEY_AUTH_TOKEN = "authToken";
    public static final String KEY_INTERVAL_S = "intervalSeconds";
    public static final String KEY_DISTANCE_M = "distanceMeters";
    public static final String KEY_RUNNING = "running";
    public static final String KEY_PAUSED_401 = "pausedDueTo401";

    /** Contadores y estado de uploads para diagnóstico operativo. */
    public static final String KEY_LAST_POST_AT = "lastPostAt";
    public static final String KEY_LAST_ERROR = "lastError";
    public static final String KEY_LAST_POST_STATUS = "lastPostStatusCode";
    public static final String KEY_LAST_POST_ATTEMPT_AT = "lastPostAttemptAt";
    public static final String KEY_LOC_REQ_REGISTRADO = "locationRequestRegistrado";

    /**
     * Diagnóstico fino: momento del último callback de ubicación recibido
     * y motivo por el que la última posición se descartó.
     */
    public static final String KEY_LAST_CALLBACK_AT = "lastCallbackAt";
    public static final String KEY_LAST_SKIP_REASON = "lastSkipReason";

    public static SharedPreferences prefs(Context ctx) {
        // Always resolves through the application context, so any Context passed in, including an
        // Activity, reaches the same preferences file.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** @deprecated usar {@link #pausarPor401(Context)}. */
    @Deprecated
    public static void clearTokenAndPause(Context ctx) {
        pausarPor401(ctx);
    }

    public static void pausarPor401(Context ctx) {
        // Only sets the flag and keeps the token, so a later setToken clears the pause without
        // needing a new session; ServiceHealthWorker will not start the service while this is
        // true.
        prefs(ctx).edit().putBoolean(KEY_PAUSED_401, true).apply();
    }

    /** Pone un token nuevo (post-login). Limpia el flag de 401 pendiente. */
    public static void setToken(Context ctx, String token) {
        // Both values go in one edit, so a reader never sees the new token with the old 401 pause
        // still set.
        prefs(ctx).edit()
            .putString(KEY_AUTH_TOKEN, token)
            .putBoolean(KEY_PAUSED_401, false)
            .apply();
    }

    public static void recordPostOk(Context ctx) {
        // Removing the last error on success means a present KEY_LAST_ERROR always describes a
        // failure newer than the last successful POST.
        prefs(ctx).edit()
            .putLong(KEY_LAST_POST_AT, System.currentTimeMillis())
            .remove(KEY_LAST_ERROR)
            .apply();
    }

    public static void recordError(Context ctx, String err) {
        // Caps the stored message at 240 characters, so a 1000-character error keeps only its
        // first 240; null becomes an empty string, which still overwrites any earlier error.
        String safe = err == null ? "" : (err.length() > 240 ? err.substring(0, 240) : err);
        prefs(ctx).edit().putString(KEY_LAST_ERROR, safe).apply();
    }

    public static void setRunning(Context ctx, boolean running) {
        prefs(ctx).edit().putBoolean(KEY_RUNNING, running).apply();
    }

    /**
     * Indica si el registro de las actualizaciones de ubicación tuvo éxito.
     */
    public static void setLocationRequestRegistrado(Context ctx, boolean ok) {
        prefs(ctx).edit().putBoolean(KEY_LOC_REQ_REGISTRADO, ok).apply();
    }

    /** Timestamp del último callback de ubicación recibido. */
    public static void recordCallbackFired(Context ctx) {
        prefs(ctx).edit().putLong(KEY_LAST_CALLBACK_AT, System.currentTimeMillis()).apply();
    }

    /**
     * Causa por la que la última posición no se subió al servidor.
     */
    public static void recordSkip(Context ctx, String razon) {
        prefs(ctx).edit().putString(KEY_LAST_SKIP_REASON, razon).apply();
    }

    /**
     * Timestamp y status code del último intento de POST (independientemente
     * del resultado).
     */
    public static void recordPostAttempt(Context ctx, int statusCode) {
        // Writes the time and the status code together so the pair always belongs to the same
        // attempt; unlike recordPostOk it runs whatever the result.
        prefs(ctx).edit()
            .putLong(KEY_LAST_POST_ATTEMPT_AT, System.currentTimeMillis())
            .putInt(KEY_LAST_POST_STATUS, statusCode)
            .apply();
    }

    /** Limpia los datos de diagnóstico. */
    public static void resetDiagnostico(Context ctx) {
        // Leaves KEY_LAST_POST_AT and KEY_LAST_ERROR in place; only the fine-grained diagnostic
        // keys are removed.
        prefs(ctx).edit()
            .remove(KEY_LOC_REQ_REGISTRADO)
            .remove(KEY_LAST_CALLBACK_AT)
            .remove(KEY_LAST_SKIP_REASON)
            .remove(KEY_LAST_POST_ATTEMPT_AT)
            .remove(KEY_LAST_POST_STATUS)
            .apply();
    }
}
