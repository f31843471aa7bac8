package com.welsarix.chofer;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Activity de arranque: la capa web de Capacitor con los plugins nativos de la app.
 *
 * Mientras la app está en segundo plano y el reporte de ubicación sigue activo,
 * FloatingIconService muestra el ícono flotante; al volver al frente se oculta.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Los plugins se registran antes de super.onCreate, que crea el bridge con ellos.
        registerPlugin(WakeLockPlugin.class);
        registerPlugin(LocationUploadPlugin.class);
        super.onCreate(savedInstanceState);
        // Scheduled on every creation of the activity.
        ServiceHealthWorker.schedule(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent hide = new Intent(this, FloatingIconService.class);
        hide.setAction(FloatingIconService.ACTION_HIDE);
        // Sent on every return to the front, even when no icon is shown. With no overlay, the
        // service just stops itself.
        startService(hide);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The icon is shown only while the upload service is flagged as running. An unset flag
        // means no icon.
        if (UploadConfig.prefs(this).getBoolean(UploadConfig.KEY_RUNNING, false)) {
            startService(new Intent(this, FloatingIconService.class));
        }
    }
}
