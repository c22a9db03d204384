package com.dordator.qr.qrbox.oversea.qr_box_os;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import qrstub.StubServer;

/**
 * Shared by the tests: starts the stub server in this JVM and idles the main looper while calls
 * finish on other threads.
 */
public final class TestHelper {
    private TestHelper() {
    }

    public static void startServer() {
        StubServer.ensureStarted();
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Lets the calls still running finish and their answers reach the screens, so that none lands
     * while the next test sets up.
     */
    public static void finishCalls() throws Exception {
        Dispatcher dispatcher = ServiceLocator.getInstance().getService(OkHttpClient.class).dispatcher();
        waitFor(() -> dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0);
        // A call counts as finished once its answer is posted to the main looper: deliver it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the AsyncTasks queued on the serial executor finish and their results reach the screens. */
    public static void finishTasks() throws Exception {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
