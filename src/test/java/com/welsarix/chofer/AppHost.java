package com.welsarix.chofer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric: what Android does on a device when the app's process starts
 * and its launcher icon is tapped, and the web layer's calls into the bridge.
 */
final class AppHost {

    private AppHost() {}

    /** A WebView package for Capacitor's version check, and the manifest's startup provider. */
    static void startProcess() {
        // Capacitor's bridge checks the WebView package at startup and needs one to be installed.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The authority is the manifest's startup provider, so the app's androidx.startup
        // initializers run as at process start.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.welsarix.chofer.androidx-startup");
    }

    /** Starts the activity that the manifest names for the launcher, as the launcher does. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(ctx.getPackageName());
        ResolveInfo launcher = ctx.getPackageManager().resolveActivity(main, 0);
        // Resolved from the manifest, so the launcher activity is whatever is declared there, not
        // a fixed class.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // setup() runs create, start, postCreate, resume and visible, like a tap on the icon.
        return Robolectric.buildActivity(cls, main).setup();
    }

    /**
     * Posts a call as the web layer does through the androidBridge interface and waits for the
     * bridge's answer for it, as handed to window.Capacitor.fromNative.
     */
    static JSObject call(BridgeActivity activity, String plugin, String method, JSObject options) throws Exception {
        return answer(activity, post(activity, plugin, method, options));
    }

    /** Posts a call as the web layer does and gives its callbackId. */
    static String post(BridgeActivity activity, String plugin, String method, JSObject options) throws Exception {
        // Unique per call within a run, so each answer can be matched to its call.
        String callbackId = String.valueOf(System.nanoTime());
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", plugin);
        message.put("methodName", method);
        message.put("options", options);
        Object handler = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // Invoked by reflection because the handler is known here only as Object.
        handler.getClass().getMethod("postMessage", String.class).invoke(handler, message.toString());
        return callbackId;
    }

    /** Waits for the bridge's next answer to callbackId. */
    static JSObject answer(BridgeActivity activity, String callbackId) {
        WebView webView = activity.getBridge().getWebView();
        // Matches the bridge's serialized JSON, which has no space after the colon.
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(marker));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        try {
            // The answer comes as a call such as fromNative({...}). The text between the first '('
            // and the last ')' is the JSON.
            return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        } catch (JSONException e) {
            throw new AssertionError(js, e);
        }
    }

    /** A GPS fix from the device's LocationManager, ageMs old. */
    static void deliverFix(double lat, double lng, float accuracy, long ageMs) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        // Both clocks move back by ageMs so they agree. For example, ageMs 59_000 moves the
        // elapsed time back 59_000_000_000 ns. A negative ageMs puts the fix ahead of now.
        fix.setTime(System.currentTimeMillis() - ageMs);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(fix);
        // Lets listeners on the main looper handle the fix before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as work on other threads finishes. */
    static void await(BooleanSupplier condition) {
        // Capped at 5 s. The 10 ms sleep gives HTTP threads time to finish.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 5 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
