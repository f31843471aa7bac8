/*
 * Keeps one icon drawn over other apps while the service runs. A start intent whose action is
 * ACTION_HIDE removes the icon and stops the service. Any other start shows the icon, and a null
 * intent counts as such a start. The overlay field is the only state: it is non-null exactly while
 * the view is attached to the WindowManager. Because of that, repeated show or hide requests do
 * nothing, and onDestroy can always call quitarOverlay.
 */
package com.welsarix.chofer;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;

/**
 * Ícono flotante sobre las demás apps mientras el chofer reporta ubicación con
 * la app en segundo plano. Un toque sobre el ícono abre MainActivity.
 *
 * Arrancado con {@link #ACTION_HIDE}, quita el overlay y se detiene.
 */
public class FloatingIconService extends Service {

    private static final String TAG = "WELSARIXOverlay";
    /**
     * Compared against the start intent's action in onStartCommand; MainActivity sends it from
     * onStart.
     */
    public static final String ACTION_HIDE = "com.welsarix.chofer.OVERLAY_HIDE";

    /**
     * Non-null only between addView in mostrarOverlay and removeView in quitarOverlay.
     */
    private View overlay;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_HIDE.equals(intent.getAction())) {
            quitarOverlay();
            stopSelf();
        } else {
            mostrarOverlay();
        }
        // After the system kills the process, the service is not recreated without a new start, so
        // the icon does not come back on its own.
        return START_NOT_STICKY;
    }

    private void mostrarOverlay() {
        // A second show request while the icon is attached returns here instead of adding a second
        // copy.
        if (overlay != null) return;
        // Without the draw-over-apps permission the window cannot be added, so the service ends
        // itself with nothing shown.
        if (!Settings.canDrawOverlays(this)) {
            Log.w(TAG, "sin permiso de overlay — no se muestra el ícono");
            stopSelf();
            return;
        }
        // The parent is null because the WindowManager, not a view group, hosts the view; lp below
        // supplies its size.
        overlay = LayoutInflater.from(this).inflate(R.layout.floating_icon, null);
        overlay.findViewById(R.id.overlay_icon).setOnClickListener(v -> {
            Intent open = new Intent(this, MainActivity.class);
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses
            // MainActivity if it is already on top.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(open);
        });
        // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath, so only taps on the icon
        // itself are taken.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(overlay, lp);
        Log.i(TAG, "overlay mostrado");
    }

    private void quitarOverlay() {
        if (overlay == null) return;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay);
        // Clearing the field lets a later show inflate and add a fresh view.
        overlay = null;
        Log.i(TAG, "overlay ocultado");
    }

    @Override
    public void onDestroy() {
        // Removes the view when the service ends, so no window outlives the service.
        quitarOverlay();
        super.onDestroy();
    }
}
