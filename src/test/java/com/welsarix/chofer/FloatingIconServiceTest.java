/*
 * Checks the two paths that show or hide the floating icon. One path is LocationUploadService
 * reacting to the backend's answers. The other is MainActivity's onStart and onStop. Robolectric
 * only records the service starts the app requests, so deliver hands each recorded intent to a
 * single FloatingIconService controller. Icons are counted among the shadow window manager's views
 * by the overlay_icon id.
 */
package com.welsarix.chofer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating icon: shown while the app is in the background, hidden on the backend's estado. */
@RunWith(RobolectricTestRunner.class)
public class FloatingIconServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts only attached views that contain the icon, ignoring any other windows the app has
     * added.
     */
    private int overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        return (int) wm.getViews().stream().filter(v -> v.findViewById(R.id.overlay_icon) != null).count();
    }

    @Before
    public void overlayAllowed() {
        // Lets Settings.canDrawOverlays pass; without it mostrarOverlay stops the service and adds
        // no view.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Delivers the next service start that the app asked for, as Android does. */
    private void deliver(ServiceController<FloatingIconService> overlay) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails if the pending start targets any other service.
        assertEquals(FloatingIconService.class.getName(), intent.getComponent().getClassName());
        overlay.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void estadoOtherThanFreeOrAtStandHidesOverlayOnce() throws Exception {
        ServiceController<FloatingIconService> overlay = Robolectric.buildService(FloatingIconService.class).create();
        // A start with no action shows the icon straight away.
        overlay.startCommand(0, 1);
        assertEquals(1, overlays());

        // Answers are served in order: one free state, then the same occupied state twice.
        MockWebServer backend = new MockWebServer();
        backend.enqueue(new MockResponse().setBody("{\"estado\":\"libre_frecuencia\"}"));
        backend.enqueue(new MockResponse().setBody("{\"id\":7,\"estado\":\"ocupado\"}"));
        backend.enqueue(new MockResponse().setBody("{\"id\":7,\"estado\":\"ocupado\"}"));
        // Port 0 lets the system choose a free local port.
        backend.start(InetAddress.getByName("127.0.0.1"), 0);
        UploadConfig.prefs(app).edit().putString(UploadConfig.KEY_API_URL, backend.url("/ubicacion").toString()).apply();
        UploadConfig.setToken(app, "tok-1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationUploadService upload = Robolectric.buildService(LocationUploadService.class).create().startCommand(0, 1).get();
        // The service's OkHttp client is read by reflection so the loop can wait on its dispatcher
        // until no call is still running before the next fix arrives.
        Field http = LocationUploadService.class.getDeclaredField("http");
        http.setAccessible(true);
        Dispatcher calls = ((OkHttpClient) http.get(upload)).dispatcher();

        // 30 s and 1 km apart, so that each fix is delivered and sent.
        for (int i = 0; i < 3; i++) {
            // Ages of 59, 29 and -1 s place each fix's own time 30 s after the one before.
            // Latitude steps of 0.01 degrees are about 1.1 km.
            AppHost.deliverFix(-34.9 + i * 0.01, -54.95, 8f, 59_000L - i * 30_000L);
            backend.takeRequest(5, TimeUnit.SECONDS);
            AppHost.await(() -> calls.runningCallsCount() == 0);
            // The free-state answer must not lead to any service start.
            if (i == 0) assertNull(shadowOf(app).getNextStartedService());
        }
        // By the end of the three answers exactly one start is pending; delivering it removes the
        // icon.
        deliver(overlay);
        assertEquals(0, overlays());
        // The repeated occupied answer requested no second start.
        assertNull(shadowOf(app).getNextStartedService());
        backend.shutdown();
    }

    @Test
    public void mainActivityInBackgroundWithServiceRunningShowsOverlay() throws Exception {
        // Set before launch so MainActivity.onStop finds reporting active and asks for the icon.
        UploadConfig.setRunning(app, true);
        AppHost.startProcess();
        ActivityController<?> activity = AppHost.launch();
        ServiceController<FloatingIconService> overlay = Robolectric.buildService(FloatingIconService.class).create();
        // Launch's onStart already asked for a hide; delivering it while no icon exists shows
        // nothing and empties the queue.
        deliver(overlay);

        // onStop finds KEY_RUNNING true and requests a plain start, which shows the icon.
        activity.pause().stop();
        deliver(overlay);
        assertEquals(1, overlays());

        // restart runs onStart again, whose hide request removes the icon.
        activity.restart();
        deliver(overlay);
        assertEquals(0, overlays());
    }
}
