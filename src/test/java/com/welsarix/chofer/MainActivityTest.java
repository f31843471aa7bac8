/*
 * Robolectric tests that launch MainActivity through AppHost before each test, then check the
 * bridge's plugins and the health-check work it enqueues, and drive WakeLockPlugin through
 * AppHost.call, reading each answer from the response's "data" object. Main-looper time is
 * advanced to show how the lock's timeout behaves. The shadow PowerManager's ignore flag is
 * toggled to show when the battery-optimization request opens the system dialog.
 */
package com.welsarix.chofer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The start, and WakeLockPlugin as the web layer calls it through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BridgeActivity activity;

    @Before
    public void launch() throws Exception {
        AppHost.startProcess();
        activity = (BridgeActivity) AppHost.launch().get();
    }

    @Test
    public void startRegistersPluginsAndEnqueuesHealthCheck() throws Exception {
        assertTrue(activity instanceof MainActivity);
        assertNotNull(activity.getBridge().getPlugin("WakeLockPlugin"));
        assertNotNull(activity.getBridge().getPlugin("LocationUploadPlugin"));
        List<WorkInfo> work = WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork(ServiceHealthWorker.UNIQUE_NAME).get();
        // A count of one shows that starting the activity leaves a single entry under the unique
        // work name.
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void acquireHoldsForTimeoutOrDefaultAndReleaseFrees() throws Exception {
        JSObject options = new JSObject();
        options.put("timeoutMs", 60_000);
        assertTrue(AppHost.call(activity, "WakeLockPlugin", "acquire", options).getJSObject("data").getBool("held"));
        // The second acquire is checked through this same captured lock, so the test expects the
        // plugin to reuse one WakeLock object.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Sixty-one seconds is one past the 60 000 ms timeout, so the lock must have been freed by
        // that timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(lock.isHeld());

        options.put("timeoutMs", 0);
        assertTrue(AppHost.call(activity, "WakeLockPlugin", "acquire", options).getJSObject("data").getBool("held"));
        // With timeoutMs 0 the lock is still held after five hours of looper time, so only release
        // frees it here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(5));
        assertTrue(lock.isHeld());
        JSObject released = AppHost.call(activity, "WakeLockPlugin", "release", new JSObject());
        assertFalse(released.getJSObject("data").getBool("held"));
        assertFalse(lock.isHeld());
    }

    @Test
    public void batteryOptimizationAnswersAndRequests() throws Exception {
        PowerManager pm = app.getSystemService(PowerManager.class);
        JSObject state = AppHost.call(activity, "WakeLockPlugin", "isIgnoringBatteryOptimizations", new JSObject());
        assertFalse(state.getJSObject("data").getBool("ignoring"));

        JSObject request = AppHost.call(activity, "WakeLockPlugin", "requestIgnoreBatteryOptimizations", new JSObject());
        assertFalse(request.getJSObject("data").getBool("alreadyIgnoring"));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, dialog.getAction());
        // The intent targets the app's own package as a "package:" URI.
        assertEquals("package:com.welsarix.chofer", dialog.getDataString());

        // Once the package is reported as ignoring, the request answers alreadyIgnoring and starts
        // no activity, as the null next started activity below confirms.
        shadowOf(pm).setIgnoringBatteryOptimizations("com.welsarix.chofer", true);
        state = AppHost.call(activity, "WakeLockPlugin", "isIgnoringBatteryOptimizations", new JSObject());
        assertTrue(state.getJSObject("data").getBool("ignoring"));
        request = AppHost.call(activity, "WakeLockPlugin", "requestIgnoreBatteryOptimizations", new JSObject());
        assertTrue(request.getJSObject("data").getBool("alreadyIgnoring"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
