/*
 * Runs LocationUploadService against a local MockWebServer that stands in for the backend. Before
 * each test, fine location is granted, GPS is enabled, and an API URL and token are stored. Fixes
 * go in through the shadow LocationManager. The outcomes are read back from UploadConfig's
 * preferences, and some of them are written off the main thread, so helpers wait on a preference
 * key or on the server's recorded requests.
 */
package com.welsarix.chofer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** The upload of fixes to the backend, its filters, auth failure, watchdog, GPS state and stop. */
@RunWith(RobolectricTestRunner.class)
public class LocationUploadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = UploadConfig.prefs(app);
    private final LocationManager lm = app.getSystemService(LocationManager.class);
    private final MockWebServer backend = new MockWebServer();

    @Before
    public void session() throws Exception {
        // Port 0 on the loopback address lets the system pick a free port; the URL stored next
        // points at it.
        backend.start(InetAddress.getByName("127.0.0.1"), 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs.edit().putString(UploadConfig.KEY_API_URL, backend.url("/ubicacion").toString()).apply();
        UploadConfig.setToken(app, "tok-1");
    }

    @After
    public void shutdown() throws Exception {
        backend.shutdown();
    }

    private ServiceController<LocationUploadService> start() {
        ServiceController<LocationUploadService> service = Robolectric.buildService(LocationUploadService.class);
        service.create().startCommand(0, 1);
        // Runs the work the service posted to the main looper during start, before any fix is
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * An accurate fix, then waits for the backend's answer to it to be recorded. The platform
     * delivers a fix only 30 s (the default interval) or more after the one before it, by the fixes'
     * own times, so each test gives its fixes ages that far apart.
     */
    private RecordedRequest post(double lat, double lng, long ageMs, String recorded) throws Exception {
        AppHost.deliverFix(lat, lng, 8f, ageMs);
        // Blocks up to 5 s for the POST itself.
        RecordedRequest request = backend.takeRequest(5, TimeUnit.SECONDS);
        // The HTTP answer is handled asynchronously, so this waits until the given key shows the
        // outcome was stored.
        AppHost.await(() -> prefs.contains(recorded));
        return request;
    }

    @Test
    public void uploadsFixInForegroundWithToken() throws Exception {
        Notification notification = shadowOf(start().get()).getLastForegroundNotification();
        // The foreground notification's tap target must open MainActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        backend.enqueue(new MockResponse().setResponseCode(200));
        RecordedRequest request = post(-34.9, -54.95, 0, UploadConfig.KEY_LAST_POST_AT);
        assertEquals("POST", request.getMethod());
        assertEquals("Bearer tok-1", request.getHeader("Authorization"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals(-34.9, body.getDouble("lat"), 1e-9);
        assertEquals(-54.95, body.getDouble("lng"), 1e-9);
        assertEquals(8.0, body.getDouble("accuracy"), 1e-9);
        // The body holds exactly lat, lng and accuracy, nothing more.
        assertEquals(3, body.length());
        assertEquals(200, prefs.getInt(UploadConfig.KEY_LAST_POST_STATUS, 0));
    }

    @Test
    public void skipsInaccurateStaleAndTooSoonAndCloseFixes() throws Exception {
        start();
        AppHost.deliverFix(-34.9, -54.95, 8f, 150_000L);
        // A fix 150 s old is skipped as stale, and the reason carries its age in whole seconds.
        assertEquals("stale_fix_150s", prefs.getString(UploadConfig.KEY_LAST_SKIP_REASON, null));
        AppHost.deliverFix(-34.9, -54.95, 250f, 110_000L);
        // An accuracy of 250 is skipped, and the reason carries that value.
        assertEquals("poor_accuracy_250", prefs.getString(UploadConfig.KEY_LAST_SKIP_REASON, null));
        assertEquals(0, backend.getRequestCount());

        backend.enqueue(new MockResponse().setResponseCode(200));
        backend.enqueue(new MockResponse().setResponseCode(200));
        // A 59 s old fix is sent; the next fixes are measured against it.
        post(-34.9, -54.95, 59_000L, UploadConfig.KEY_LAST_POST_AT);
        // Moving 0.00004 degrees of latitude is about 4 m, taken 30 s later by fix time, so it is
        // skipped as both too soon and too close.
        AppHost.deliverFix(-34.90004, -54.95, 8f, 29_000L);
        assertEquals("fresh_lt_30s_and_distance_lt_10m", prefs.getString(UploadConfig.KEY_LAST_SKIP_REASON, null));
        assertEquals(1, backend.getRequestCount());
        // Too soon but far enough: sent.
        AppHost.deliverFix(-34.91, -54.95, 8f, -1_000L);
        assertEquals(-34.91, new JSONObject(backend.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8()).getDouble("lat"), 1e-9);
    }

    @Test
    public void withoutTokenOrPermissionNothingIsSent() throws Exception {
        // Without a token the fix is skipped, but the service still runs.
        prefs.edit().remove(UploadConfig.KEY_AUTH_TOKEN).apply();
        start();
        AppHost.deliverFix(-34.9, -54.95, 8f, 0);
        assertEquals("no_token", prefs.getString(UploadConfig.KEY_LAST_SKIP_REASON, null));

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second service instance started after the permission is denied records the error and
        // never marks its location request as registered.
        start();
        assertEquals("no_fine_location_permission", prefs.getString(UploadConfig.KEY_LAST_ERROR, null));
        assertFalse(prefs.getBoolean(UploadConfig.KEY_LOC_REQ_REGISTRADO, true));
        assertEquals(0, backend.getRequestCount());
    }

    @Test
    public void unauthorizedPausesKeepsTokenAndBroadcasts() throws Exception {
        start();
        backend.enqueue(new MockResponse().setResponseCode(401));
        // Waits on KEY_LAST_ERROR, the key the 401 outcome writes.
        post(-34.9, -54.95, 40_000L, UploadConfig.KEY_LAST_ERROR);
        assertEquals("auth_paused_401", prefs.getString(UploadConfig.KEY_LAST_ERROR, null));
        assertTrue(prefs.getBoolean(UploadConfig.KEY_PAUSED_401, false));
        assertEquals("tok-1", prefs.getString(UploadConfig.KEY_AUTH_TOKEN, null));
        // The broadcast is sent off the main thread, so the test waits for it.
        AppHost.await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent expired = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(LocationUploadService.EVENT_TOKEN_EXPIRED, expired.getAction());
        // The broadcast is limited to the app's own package.
        assertEquals("com.welsarix.chofer", expired.getPackage());

        // While paused, even a fresh and distant fix is skipped, so the backend still holds a
        // single request.
        AppHost.deliverFix(-34.91, -54.95, 8f, 0);
        assertEquals("paused_401", prefs.getString(UploadConfig.KEY_LAST_SKIP_REASON, null));
        assertEquals(1, backend.getRequestCount());
    }

    @Test
    public void serverErrorAndNetworkFailureAreRecorded() throws Exception {
        start();
        backend.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        post(-34.9, -54.95, 40_000L, UploadConfig.KEY_LAST_ERROR);
        // The recorded error joins the status code and the response body.
        assertEquals("http_500: boom", prefs.getString(UploadConfig.KEY_LAST_ERROR, null));
        assertEquals(500, prefs.getInt(UploadConfig.KEY_LAST_POST_STATUS, 0));

        // With the server down the POST fails without any HTTP status. The status is stored as 0,
        // which the default of -1 tells apart from a missing key.
        backend.shutdown();
        prefs.edit().remove(UploadConfig.KEY_LAST_ERROR).apply();
        AppHost.deliverFix(-34.9, -54.95, 8f, 0);
        AppHost.await(() -> prefs.contains(UploadConfig.KEY_LAST_ERROR));
        assertTrue(prefs.getString(UploadConfig.KEY_LAST_ERROR, "").startsWith("network_"));
        assertEquals(0, prefs.getInt(UploadConfig.KEY_LAST_POST_STATUS, -1));
    }

    @Test
    public void watchdogRecordsErrorOnlyWithoutCallback() {
        start();
        // Advancing the clock 60 s with no fix lets the watchdog record its error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("still no location after 60s | registered=true", prefs.getString(UploadConfig.KEY_LAST_ERROR, null));

        prefs.edit().remove(UploadConfig.KEY_LAST_ERROR).apply();
        start();
        // A fix that arrives but is skipped for accuracy still counts as a callback, so the
        // watchdog records nothing.
        AppHost.deliverFix(-34.9, -54.95, 250f, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(prefs.getString(UploadConfig.KEY_LAST_ERROR, null));
    }

    @Test
    public void gpsOffIsReportedAtStartAndOnChange() {
        // GPS off before start must be reported during start itself.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        assertEquals("gps_disabled", prefs.getString(UploadConfig.KEY_LAST_ERROR, null));

        prefs.edit().remove(UploadConfig.KEY_LAST_ERROR).apply();
        // The cleared error comes back only through the PROVIDERS_CHANGED receiver the running
        // service registered.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gps_disabled", prefs.getString(UploadConfig.KEY_LAST_ERROR, null));
    }

    @Test
    public void destroyTearsDown() {
        ServiceController<LocationUploadService> service = start();
        assertTrue(prefs.getBoolean(UploadConfig.KEY_RUNNING, false));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // Destroy must release the wake lock, remove the location listener, unregister the GPS
        // receiver and clear both flags.
        service.destroy();
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION)).isEmpty());
        assertFalse(prefs.getBoolean(UploadConfig.KEY_RUNNING, true));
        assertFalse(prefs.getBoolean(UploadConfig.KEY_LOC_REQ_REGISTRADO, true));
    }
}
