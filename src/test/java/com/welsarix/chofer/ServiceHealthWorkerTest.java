/*
 * Tests the health-check worker under a test WorkManager whose test driver marks a work item's
 * initial delay and its constraints as met. The worker is scheduled before each test, and pending
 * returns the newest entry under its unique name. An id that differs from the one just run shows
 * that the run enqueued a follow-up. A stored session restarts LocationUploadService, while a
 * missing token or a paused session starts nothing but still reschedules.
 */
package com.welsarix.chofer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The health check: after its delay and with network it restarts a live session's service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceHealthWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestDriver driver;

    @Before
    public void workManager() {
        // SynchronousExecutor runs the work on the calling thread, so its effects are visible as
        // soon as the driver call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        driver = WorkManagerTestInitHelper.getTestDriver(app);
        ServiceHealthWorker.schedule(app);
    }

    private UUID pending() throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork(ServiceHealthWorker.UNIQUE_NAME).get();
        // The last entry is taken as the current one, and it must still be waiting to run.
        WorkInfo last = work.get(work.size() - 1);
        assertEquals(WorkInfo.State.ENQUEUED, last.getState());
        return last.getId();
    }

    @Test
    public void restartsServiceOfStoredSessionAfterDelayWithNetwork() throws Exception {
        UploadConfig.prefs(app).edit().putString(UploadConfig.KEY_API_URL, "http://127.0.0.1/ubicacion").apply();
        UploadConfig.setToken(app, "tok-1");
        UUID first = pending();
        driver.setInitialDelayMet(first);
        // With only the delay met, nothing has started yet, so the worker also waits for its
        // constraints.
        assertNull(shadowOf(app).getNextStartedService());

        driver.setAllConstraintsMet(first);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationUploadService.class.getName(), started.getComponent().getClassName());
        // A new pending id shows that this run enqueued the next check.
        assertNotEquals(first, pending());
    }

    @Test
    public void startsNothingWithoutSessionOrWhilePaused() throws Exception {
        UploadConfig.prefs(app).edit().putString(UploadConfig.KEY_API_URL, "http://127.0.0.1/ubicacion").apply();
        UUID first = pending();
        driver.setInitialDelayMet(first);
        driver.setAllConstraintsMet(first);
        // Without a token, no service is started.
        assertNull(shadowOf(app).getNextStartedService());

        UploadConfig.setToken(app, "tok-1");
        UploadConfig.pausarPor401(app);
        UUID second = pending();
        // The run without a session still enqueued a follow-up.
        assertNotEquals(first, second);
        driver.setInitialDelayMet(second);
        driver.setAllConstraintsMet(second);
        assertNull(shadowOf(app).getNextStartedService());
        // The paused session also starts nothing, yet the check is enqueued again.
        assertNotEquals(second, pending());
    }
}
