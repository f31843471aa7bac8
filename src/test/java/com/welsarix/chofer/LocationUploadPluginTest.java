/*
 * Drives LocationUploadPlugin along the same route the web layer uses. Each test launches the
 * launcher activity, posts a message to the androidBridge interface and reads the answer the
 * bridge evaluates back into the WebView. Assertions then check UploadConfig's preferences and the
 * service starts and stops that Robolectric records. The last test runs LocationUploadService
 * against a local MockWebServer to see a 401 reach a web listener.
 */
package com.welsarix.chofer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session hand-over from the web layer, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class LocationUploadPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the plugin and service use, so each assertion reads what they wrote.
     */
    private final SharedPreferences prefs = UploadConfig.prefs(app);
    private BridgeActivity activity;

    @Before
    public void launch() throws Exception {
        AppHost.startProcess();
        activity = (BridgeActivity) AppHost.launch().get();
        // Launching may itself request services; clearing them leaves only what each test's calls
        // start.
        shadowOf(app).clearStartedServices();
    }

    private JSObject start(String apiUrl, String token) throws Exception {
        JSObject options = new JSObject();
        options.put("apiUrl", apiUrl);
        options.put("token", token);
        // Non-default values, so the assertions can tell they were stored rather than defaulted.
        options.put("intervalSeconds", 15);
        options.put("distanceMeters", 25);
        return AppHost.call(activity, "LocationUploadPlugin", "start", options);
    }

    @Test
    public void startStoresSessionClearsPauseAndStartsService() throws Exception {
        // A pause set beforehand; start must leave KEY_PAUSED_401 false, and the default of true
        // makes a missing key fail too.
        UploadConfig.pausarPor401(app);
        // The bridge's answer carries success true when the call resolved and false when it was
        // rejected.
        assertTrue(start("http://127.0.0.1/ubicacion", "tok-1").getBool("success"));
        assertEquals("http://127.0.0.1/ubicacion", prefs.getString(UploadConfig.KEY_API_URL, null));
        assertEquals("tok-1", prefs.getString(UploadConfig.KEY_AUTH_TOKEN, null));
        assertEquals(15, prefs.getInt(UploadConfig.KEY_INTERVAL_S, 0));
        assertEquals(25, prefs.getInt(UploadConfig.KEY_DISTANCE_M, 0));
        assertFalse(prefs.getBoolean(UploadConfig.KEY_PAUSED_401, true));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationUploadService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void startWithEmptyTokenIsRejected() throws Exception {
        // An empty token is rejected as well as a missing one.
        assertFalse(start("http://127.0.0.1/ubicacion", "").getBool("success"));
        assertNull(prefs.getString(UploadConfig.KEY_API_URL, null));
        // Rejection happens before the service would be started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopEndsSessionAndStopsService() throws Exception {
        start("http://127.0.0.1/ubicacion", "tok-1");
        // A stop after a successful start must both clear the token and record a stop of
        // LocationUploadService.
        assertTrue(AppHost.call(activity, "LocationUploadPlugin", "stop", new JSObject()).getBool("success"));
        assertNull(prefs.getString(UploadConfig.KEY_AUTH_TOKEN, null));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(LocationUploadService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void unauthorizedAnswerReachesWebLayerAsTokenExpired() throws Exception {
        MockWebServer backend = new MockWebServer();
        backend.enqueue(new MockResponse().setResponseCode(401));
        backend.start(InetAddress.getByName("127.0.0.1"), 0);
        JSObject event = new JSObject();
        event.put("eventName", "tokenExpired");
        // Registers the tokenExpired listener first and keeps its callbackId, since the event is
        // answered under that id.
        String listener = AppHost.post(activity, "LocationUploadPlugin", "addListener", event);
        start(backend.url("/ubicacion").toString(), "tok-1");

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The start that the plugin requested is built and run here, because Robolectric does not
        // run it on its own.
        Robolectric.buildService(LocationUploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        AppHost.deliverFix(-34.9, -54.95, 8f, 0);
        // Waits until the bridge answers the listener's callbackId, which happens when the 401
        // broadcast reaches the plugin.
        assertTrue(AppHost.answer(activity, listener).getBool("success"));
        backend.shutdown();
    }
}
