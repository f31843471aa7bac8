/*
 * Boots the app as a device would: first the WebView package and the startup provider, then the
 * launcher activity. It then prints the activity class, the bridge's registered plugin names and
 * the state of each ServiceHealthWorker unique work entry. It asserts nothing, so it passes
 * whenever the launch itself does not throw.
 */
package com.welsarix.chofer;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (README: mvn test -Dtest=Launch): launches the
 * launcher activity and prints what started.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        AppHost.startProcess();
        BridgeActivity activity = (BridgeActivity) AppHost.launch().get();
        System.out.println("activity: " + activity.getClass().getName());
        // Bridge keeps its plugins in a private map, read here by reflection.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("plugins: " + ((Map<?, ?>) plugins.get(activity.getBridge())).keySet());
        Context ctx = RuntimeEnvironment.getApplication();
        for (WorkInfo work : WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(ServiceHealthWorker.UNIQUE_NAME).get()) {
            System.out.println("work " + ServiceHealthWorker.UNIQUE_NAME + ": " + work.getState());
        }
    }
}
