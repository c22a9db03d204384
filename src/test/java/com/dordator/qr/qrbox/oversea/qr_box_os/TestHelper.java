package com.dordator.qr.qrbox.oversea.qr_box_os;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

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
}
