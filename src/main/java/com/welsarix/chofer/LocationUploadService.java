package com.welsarix.chofer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LocationUploadService extends Service {

  private static final String TAG = "WELSARIXUpload";
  private static final String CHANNEL_ID = "welsarix_upload";
  private static final int NOTIF_ID = 4521;

  // 60s sin ningún callback → se registra un error de diagnóstico.
  private static final long WATCHDOG_DELAY_MS = 60_000L;

  private FusedLocationProviderClient client;
  private LocationCallback callback;
  private OkHttpClient http;
  private Handler watchdogHandler;
  private Runnable watchdogRunnable;
  private long lastSentAt = 0L;
  private double lastSentLat = Double.NaN;
  private double lastSentLng = Double.NaN;

  // Momento local (por proceso) en que disparó el último callback.
  private long lastCallbackLocalAt = 0L;

  /** Broadcast que se envía cuando el backend responde 401/403. */
  public static final String EVENT_TOKEN_EXPIRED = "com.welsarix.chofer.TOKEN_EXPIRED";

  // WakeLock parcial — la CPU sigue despierta aunque la pantalla se apague.
  // Timeout de 12h.
  private static final String WAKELOCK_TAG = "WELSARIX:LocationUpload";
  private static final long WAKELOCK_TIMEOUT_MS = 12L * 60L * 60L * 1000L;
  private PowerManager.WakeLock wakeLock;

  // Receiver dinámico que escucha cambios del GPS (PROVIDERS_CHANGED). Vive durante la
  // vida del service y se desregistra al apagar.
  private BroadcastReceiver gpsStateReceiver;

  // Último estado del móvil que sincronizamos contra el backend. Lo guardamos para
  // no spamear FloatingIconService con start() en cada lectura de estado cuando el
  // valor no cambió. Se inicializa en null y se actualiza cuando el estado cambia.
  private String ultimoEstadoOverlay = null;

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.i(TAG, "service onCreate");
    crearCanal();
    http = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build();
    client = LocationServices.getFusedLocationProviderClient(this);
    watchdogHandler = new Handler(Looper.getMainLooper());
    // Ambos métodos capturan sus propios errores: si el WakeLock o el receiver
    // explotan, el service no debe morir — el FusedLocation loop es lo crítico.
    adquirirWakeLock();
    registrarReceiverGpsState();
  }

  /**
   * Registra dinámicamente un BroadcastReceiver para escuchar
   * android.location.PROVIDERS_CHANGED — cambios del estado del GPS / proveedores
   * de ubicación. En API 33+ se registra con el flag RECEIVER_NOT_EXPORTED.
   */
  private void registrarReceiverGpsState() {
    try {
      gpsStateReceiver = new GpsStateReceiver();
      IntentFilter filter = new IntentFilter("android.location.PROVIDERS_CHANGED");
      // From API 33, a receiver registered at runtime must declare whether it is exported. Here it
      // is marked not exported.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Android 13+: el flag es obligatorio para BroadcastReceiver no exportado.
        registerReceiver(gpsStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        registerReceiver(gpsStateReceiver, filter);
      }
      Log.i(TAG, "GpsStateReceiver registrado dinámicamente");
    } catch (Throwable t) {
      Log.w(TAG, "registrarReceiverGpsState falló: " + t.getMessage());
    }
  }

  private void adquirirWakeLock() {
    try {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (pm == null) {
        Log.w(TAG, "wakelock: PowerManager null — no se puede adquirir");
        return;
      }
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
      // With reference counting off, a single release frees the lock however many times acquire
      // ran. The 12 h timeout frees it even if onDestroy never runs.
      wakeLock.setReferenceCounted(false);
      // Acquiring a lock that is already held resets the timeout.
      wakeLock.acquire(WAKELOCK_TIMEOUT_MS);
      Log.i(TAG, "wakelock adquirido (PARTIAL, timeout=12h)");
    } catch (Throwable t) {
      Log.e(TAG, "wakelock acquire CRASH: " + t.getMessage());
      UploadConfig.recordError(this, "wakelock_acquire: " + t.getMessage());
    }
  }

  private void liberarWakeLock() {
    try {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
        Log.i(TAG, "wakelock liberado");
      }
      wakeLock = null;
    } catch (Throwable t) {
      Log.w(TAG, "wakelock release: " + t.getMessage());
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "service onStartCommand");
    try {
      // startForeground runs first, before any setup that might throw, so the service is already
      // in the foreground when the rest runs.
      startForeground(NOTIF_ID, buildNotification());

      SharedPreferences p = UploadConfig.prefs(this);
      int intervalSec = p.getInt(UploadConfig.KEY_INTERVAL_S, 30);
      int distanceM = p.getInt(UploadConfig.KEY_DISTANCE_M, 10);

      // Diagnostics are reset before the callback and the watchdog are set up, so the watchdog
      // judges only this run.
      UploadConfig.resetDiagnostico(this);
      UploadConfig.setRunning(this, true);

      registrarCallback(intervalSec, distanceM);
      armarWatchdog();
      // Disparar lectura INMEDIATA del estado del GPS por si cambió ANTES de que
      // el receiver dinámico estuviera registrado.
      try {
        // Reports the current GPS state right away, in case it changed before the receiver was
        // registered. Its failure is caught separately so it cannot abort the start.
        GpsStateReceiver.reportarEstadoActual(this);
      } catch (Throwable t) {
        Log.w(TAG, "reportarEstadoActual falló: " + t.getMessage());
      }

      Log.i(TAG, "service started (interval=" + intervalSec + "s, distance=" + distanceM + "m)");
      // START_STICKY is returned even after a crash, so the system may recreate the service.
      return START_STICKY;
    } catch (Throwable t) {
      String stack = stackToString(t);
      Log.e(TAG, "service onStartCommand CRASH: " + stack);
      UploadConfig.recordError(this, "onStartCommand_crash: " + stack);
      return START_STICKY;
    }
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "service stopped");
    // Teardown reverses setup: it cancels the watchdog, stops the updates, then frees the wake
    // lock and the receiver. The stored flags are cleared last, so the app sees the service stop.
    if (watchdogHandler != null && watchdogRunnable != null) {
      watchdogHandler.removeCallbacks(watchdogRunnable);
    }
    if (callback != null && client != null) {
      try { client.removeLocationUpdates(callback); } catch (Exception e) { Log.w(TAG, "removeLocationUpdates: " + e.getMessage()); }
    }
    callback = null;
    liberarWakeLock();
    if (gpsStateReceiver != null) {
      // Unregistering throws if registration had failed, so it is caught here.
      try { unregisterReceiver(gpsStateReceiver); } catch (Throwable t) {
        Log.w(TAG, "unregisterReceiver gpsState: " + t.getMessage());
      }
      gpsStateReceiver = null;
    }
    UploadConfig.setLocationRequestRegistrado(this, false);
    UploadConfig.setRunning(this, false);
    super.onDestroy();
  }

  /** ¿La app tiene permiso de ubicación fine (foreground)? Necesario para requestLocationUpdates. */
  private boolean tienePermisoFineLocation() {
    return ContextCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  /** ¿La app tiene permiso de ubicación background (Android 10+)? Solo informativo a esta altura. */
  private boolean tienePermisoBackgroundLocation() {
    // Below Android 10 there is no separate background permission, so it is treated as granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
    return ContextCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  @SuppressWarnings("MissingPermission")
  private void registrarCallback(int intervalSec, int distanceM) {
    boolean fine = tienePermisoFineLocation();
    boolean bg   = tienePermisoBackgroundLocation();
    Log.i(TAG, "permission check: ACCESS_FINE_LOCATION granted=" + fine + ", ACCESS_BACKGROUND_LOCATION granted=" + bg);

    // Pre-validación: si ACCESS_FINE_LOCATION no fue concedido, no hay manera de
    // recibir updates.
    if (!fine) {
      Log.w(TAG, "no se puede requestLocationUpdates: falta ACCESS_FINE_LOCATION");
      UploadConfig.recordError(this, "no_fine_location_permission");
      UploadConfig.setLocationRequestRegistrado(this, false);
      return;
    }

    // An earlier callback is removed before a new one is created, so repeated start commands do
    // not stack location subscriptions.
    if (callback != null) {
      try { client.removeLocationUpdates(callback); } catch (Exception ignore) {}
    }

    // El filtrado por tiempo y distancia se aplica localmente en manejarFix.
    callback = new LocationCallback() {
      @Override
      public void onLocationResult(@NonNull LocationResult result) {
        try {
          int n = (result.getLocations() != null) ? result.getLocations().size() : 0;
          Log.i(TAG, "onLocationResult fired with " + n + " locations");
          // The time is saved before the null check, so a result with no location still counts as
          // a callback for diagnostics.
          lastCallbackLocalAt = System.currentTimeMillis();
          UploadConfig.recordCallbackFired(LocationUploadService.this);
          Location loc = result.getLastLocation();
          if (loc == null) {
            Log.i(TAG, "skipping location: no_last_location");
            UploadConfig.recordSkip(LocationUploadService.this, "no_last_location");
            return;
          }
          manejarFix(loc);
        } catch (Throwable t) {
          String stack = stackToString(t);
          Log.e(TAG, "onLocationResult CRASH: " + stack);
          UploadConfig.recordError(LocationUploadService.this, "onLocationResult_crash: " + stack);
        }
      }
    };

    // HIGH_ACCURACY con maxAge=0: FusedLocation no debe devolver ninguna caché,
    // sólo locations con timestamp actual.
    LocationRequest req = new LocationRequest.Builder(
        LocationRequest.PRIORITY_HIGH_ACCURACY,
        intervalSec * 1000L)
        .setMinUpdateDistanceMeters(0f)   // Forzado en 0 (se ignora distanceM)
        .setMinUpdateIntervalMillis(intervalSec * 1000L)
        .setMaxUpdateAgeMillis(0L)
        .build();
    Log.i(TAG, "requestLocationUpdates call started (interval=" + intervalSec
        + "s, distance=0m forced, priority=HIGH_ACCURACY, maxAge=0)");

    try {
      // Callbacks are delivered on the main looper, the same thread the watchdog runs on.
      client.requestLocationUpdates(req, callback, Looper.getMainLooper())
          .addOnSuccessListener(v -> {
            Log.i(TAG, "requestLocationUpdates SUCCESS — el callback debería empezar a disparar");
            UploadConfig.setLocationRequestRegistrado(this, true);
          })
          .addOnFailureListener(e -> {
            Log.e(TAG, "requestLocationUpdates FAILURE: " + e.getMessage());
            UploadConfig.setLocationRequestRegistrado(this, false);
            UploadConfig.recordError(this, "request_failure: " + e.getMessage());
          });
    } catch (SecurityException se) {
      Log.e(TAG, "requestLocationUpdates SecurityException: " + se.getMessage());
      UploadConfig.setLocationRequestRegistrado(this, false);
      UploadConfig.recordError(this, "security_exception: " + se.getMessage());
    }
  }

  private void armarWatchdog() {
    // Re-arming cancels any pending check, so only one watchdog runs. It fires once, 60 s after
    // each start command, and does not repeat.
    if (watchdogRunnable != null) watchdogHandler.removeCallbacks(watchdogRunnable);
    watchdogRunnable = () -> {
      // Si 60s después del registro no hubo NINGÚN callback, registrar el error.
      boolean registered = UploadConfig.prefs(this).getBoolean(UploadConfig.KEY_LOC_REQ_REGISTRADO, false);
      long lastCb = UploadConfig.prefs(this).getLong(UploadConfig.KEY_LAST_CALLBACK_AT, 0L);
      // It reads lastCallbackAt from the stored preferences, which resetDiagnostico is called to
      // clear just before this check is armed. A value of 0 means no callback since that reset.
      if (lastCb == 0L) {
        String msg = "still no location after 60s | registered=" + registered;
        Log.w(TAG, msg);
        UploadConfig.recordError(this, msg);
      } else {
        Log.i(TAG, "watchdog OK — último callback hace " + ((System.currentTimeMillis() - lastCb) / 1000) + "s");
      }
    };
    watchdogHandler.postDelayed(watchdogRunnable, WATCHDOG_DELAY_MS);
  }

  private void manejarFix(Location loc) {
    SharedPreferences p = UploadConfig.prefs(this);

    // 0) Service pausado por 401 del backend → no envíes nada.
    if (p.getBoolean(UploadConfig.KEY_PAUSED_401, false)) {
      Log.i(TAG, "skipping location: paused_401");
      UploadConfig.recordSkip(this, "paused_401");
      return;
    }

    // 0b) Filtro de baja calidad: si GPS reporta accuracy > 200m, descartar.
    if (loc.hasAccuracy() && loc.getAccuracy() > 200f) {
      int acc = (int) loc.getAccuracy();
      Log.i(TAG, "skipping location: poor_accuracy " + acc + "m");
      UploadConfig.recordSkip(this, "poor_accuracy_" + acc);
      return;
    }

    // 0c) Filtro "fresh fix": descartar fixes con más de 60s de antigüedad.
    long fixAgeMs = System.currentTimeMillis() - loc.getTime();
    if (fixAgeMs > 60_000L) {
      Log.i(TAG, "skipping location: stale_fix " + (fixAgeMs / 1000) + "s old");
      UploadConfig.recordSkip(this, "stale_fix_" + (fixAgeMs / 1000) + "s");
      return;
    }

    // 1) Filtro local por tiempo + distancia
    long now = System.currentTimeMillis();
    int intervalSec = p.getInt(UploadConfig.KEY_INTERVAL_S, 30);
    int distanceM   = p.getInt(UploadConfig.KEY_DISTANCE_M, 10);
    // lastSentAt stays 0 until a POST returns 200 or 204, so fixes are never filtered before the
    // first accepted send. Failed or rejected POSTs do not reset the filter either.
    if (lastSentAt > 0) {
      // The 2000 ms slack keeps a fix that arrives a little early from being dropped. With
      // intervalSec=30, a fix 28.5 s after the last accepted POST counts as due, so only fixes
      // under 28 s are held back. A fix is skipped only when it is both too soon and too close.
      boolean tiempoCorto = (now - lastSentAt) < (intervalSec * 1000L - 2000L);
      boolean distanciaCorta = distanceMeters(loc.getLatitude(), loc.getLongitude()) < distanceM;
      if (tiempoCorto && distanciaCorta) {
        String razon = "fresh_lt_" + intervalSec + "s_and_distance_lt_" + distanceM + "m";
        Log.i(TAG, "skipping location: " + razon);
        UploadConfig.recordSkip(this, razon);
        return;
      }
    }

    Log.i(TAG, "acquired location lat=" + loc.getLatitude() + " lng=" + loc.getLongitude() + " acc=" + (int) loc.getAccuracy());
    enviarPost(loc);
  }

  private double distanceMeters(double lat, double lng) {
    // With no previous accepted position, the distance is infinite, so the distance test can never
    // cause a skip.
    if (Double.isNaN(lastSentLat) || Double.isNaN(lastSentLng)) return Double.POSITIVE_INFINITY;
    double R = 6371000.0;
    double dLat = Math.toRadians(lat - lastSentLat);
    double dLng = Math.toRadians(lng - lastSentLng);
    // This is the haversine formula on a sphere of radius 6371 km. A change of 0.0001° in latitude
    // gives about 11 m.
    double a =
        Math.sin(dLat/2) * Math.sin(dLat/2) +
        Math.cos(Math.toRadians(lastSentLat)) * Math.cos(Math.toRadians(lat)) *
        Math.sin(dLng/2) * Math.sin(dLng/2);
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    return R * c;
  }

  private void enviarPost(Location loc) {
    SharedPreferences p = UploadConfig.prefs(this);
    String apiUrl = p.getString(UploadConfig.KEY_API_URL, null);
    String token  = p.getString(UploadConfig.KEY_AUTH_TOKEN, null);
    if (apiUrl == null || token == null) {
      Log.w(TAG, "skipping location: no_token (apiUrl/token sin configurar)");
      UploadConfig.recordSkip(this, "no_token");
      return;
    }

    // Snapshots locales para usarlos en el callback HTTP.
    final double sentLat = loc.getLatitude();
    final double sentLng = loc.getLongitude();
    final long t0 = System.currentTimeMillis();

    // Sólo lat, lng, accuracy. No enviar speed/altitude/bearing.
    JSONObject body = new JSONObject();
    try {
      body.put("lat", sentLat);
      body.put("lng", sentLng);
      // Only lat, lng and accuracy are sent. If the fix has no accuracy, the value sent is 0.
      body.put("accuracy", loc.getAccuracy());
    } catch (Exception e) {
      Log.e(TAG, "JSON build error: " + e.getMessage());
      UploadConfig.recordError(this, "json_build: " + e.getMessage());
      return;
    }

    Request req = new Request.Builder()
        .url(apiUrl)
        .header("Authorization", "Bearer " + token)
        .header("Content-Type", "application/json")
        .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
        .build();

    Log.i(TAG, "POST attempt to " + apiUrl);

    http.newCall(req).enqueue(new Callback() {
      @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
        UploadConfig.recordPostAttempt(LocationUploadService.this, 0);
        String msg = "network_" + e.getClass().getSimpleName() + ": " + e.getMessage();
        Log.w(TAG, "POST FAIL network: " + e.getMessage());
        UploadConfig.recordError(LocationUploadService.this, msg);
      }
      @Override public void onResponse(@NonNull Call call, @NonNull Response res) {
        try {
          long latencia = System.currentTimeMillis() - t0;
          int code = res.code();
          UploadConfig.recordPostAttempt(LocationUploadService.this, code);
          Log.i(TAG, "POST result " + code + " (" + latencia + "ms)");
          if (code == 200 || code == 204) {
            // The last sent time and position are updated only here, after the backend accepts the
            // fix. A network failure or non-2xx reply therefore lets the next fix be sent without
            // filtering against the rejected one.
            lastSentAt = System.currentTimeMillis();
            lastSentLat = sentLat;
            lastSentLng = sentLng;
            UploadConfig.recordPostOk(LocationUploadService.this);
            // Leer el estado del móvil desde el body, si lo hay.
            try {
              // The response body can be read only once. This branch and the error branch each
              // read it just once, and the finally block closes the response on every path.
              String cuerpo = (res.body() != null) ? res.body().string() : "";
              sincronizarOverlayPorRespuesta(cuerpo);
            } catch (Exception parseE) {
              Log.w(TAG, "no se pudo parsear respuesta para overlay: " + parseE.getMessage());
            }
          } else {
            String cuerpo = "";
            // Error bodies are cut to 200 characters before they are logged or recorded.
            try { cuerpo = (res.body() != null) ? res.body().string() : ""; if (cuerpo.length()>200) cuerpo = cuerpo.substring(0,200); } catch (Exception ignore) {}
            // On 401 or 403, uploads are paused through a flag that manejarFix checks first, but
            // the stored token is kept. The broadcast lets the app ask for a new one.
            if (code == 401 || code == 403) {
              // Token inválido/expirado: pausar el upload pero CONSERVAR el token.
              Log.w(TAG, "POST result " + code + " → service paused (token conservado) (" + cuerpo + ")");
              UploadConfig.pausarPor401(LocationUploadService.this);
              UploadConfig.recordError(LocationUploadService.this, "auth_paused_" + code);
              broadcastTokenExpired();
            } else {
              Log.w(TAG, "POST FAIL " + code + " (" + cuerpo + ")");
              UploadConfig.recordError(LocationUploadService.this, "http_" + code + ": " + cuerpo);
            }
          }
        } catch (Throwable t) {
          String stack = stackToString(t);
          Log.e(TAG, "POST onResponse CRASH: " + stack);
          UploadConfig.recordError(LocationUploadService.this, "unexpected_response: " + stack);
        } finally {
          res.close();
        }
      }
    });
  }

  /** Notifica dentro de la app que el token quedó obsoleto. El broadcast se
   *  restringe al propio paquete. */
  private void broadcastTokenExpired() {
    Intent i = new Intent(EVENT_TOKEN_EXPIRED);
    // Setting the package limits delivery to receivers inside this app.
    i.setPackage(getPackageName());
    sendBroadcast(i);
  }

  /**
   * Sincroniza el overlay según la respuesta del backend.
   * Cuando el estado del móvil cambia a uno que no necesita overlay visible
   * (distinto de libre_frecuencia / en_punto), pide a FloatingIconService que lo
   * oculte. No se dispara nada si el estado no cambió, para no hacer spam al service.
   */
  private void sincronizarOverlayPorRespuesta(String cuerpoJson) {
    if (cuerpoJson == null || cuerpoJson.isEmpty()) return;
    // Lectura cruda del campo estado sin instanciar JSONArray/JSONObject completo.
    // Buscamos "estado":"<algo>" en el JSON.
    int idx = cuerpoJson.indexOf("\"estado\"");
    if (idx < 0) return;
    int colon = cuerpoJson.indexOf(':', idx);
    if (colon < 0) return;
    int comilla1 = cuerpoJson.indexOf('"', colon);
    if (comilla1 < 0) return;
    int comilla2 = cuerpoJson.indexOf('"', comilla1 + 1);
    if (comilla2 < 0) return;
    String estado = cuerpoJson.substring(comilla1 + 1, comilla2);

    // Si el estado no cambió, no tocamos el overlay (evita re-aplicar la misma decisión).
    if (estado.equals(ultimoEstadoOverlay)) return;
    ultimoEstadoOverlay = estado;
    Log.i(TAG, "estado del móvil según backend: " + estado);

    // Only libre_frecuencia and en_punto keep the overlay. Any other state sends a hide request,
    // and this method never sends a show request.
    boolean debeAparecer = "libre_frecuencia".equals(estado) || "en_punto".equals(estado);
    if (!debeAparecer) {
      Intent intent = new Intent(this, FloatingIconService.class);
      intent.setAction(FloatingIconService.ACTION_HIDE);
      try {
        startService(intent);
        Log.i(TAG, "overlay ocultado por cambio de estado a " + estado);
      } catch (Exception e) {
        Log.w(TAG, "no se pudo ocultar overlay: " + e.getMessage());
      }
    }
  }

  private static String stackToString(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    String s = sw.toString();
    // Stack traces are cut to 800 characters before they are logged or recorded.
    return s.length() > 800 ? s.substring(0, 800) : s;
  }

  private void crearCanal() {
    // Notification channels exist only from API 26. On older versions, CHANNEL_ID is ignored by
    // the builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
          "Reporte a la cooperativa",
          NotificationManager.IMPORTANCE_LOW);
      ch.setDescription("Mantiene activo el envío de ubicación al backend de MOVILES SOL DEL ESTE.");
      ch.setShowBadge(false);
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm != null) nm.createNotificationChannel(ch);
    }
  }

  private Notification buildNotification() {
    Intent open = new Intent(this, MainActivity.class);
    open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later. FLAG_UPDATE_CURRENT
    // reuses request code 0 each time the notification is rebuilt.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pi = PendingIntent.getActivity(this, 0, open, flags);

    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("MOVILES SOL DEL ESTE")
        .setContentText("Reportando a la cooperativa")
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setContentIntent(pi)
        .build();
  }

}
