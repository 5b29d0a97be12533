package me.surrogate.app;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import me.surrogate.backend.Backend;
import me.surrogate.backend.Store;

/** The backend replacement, started once for the test run, and waiting on the app's main looper. */
final class TestBackend {
    private static Backend backend;

    private TestBackend() {
    }

    static synchronized Backend get() {
        if (backend == null) {
            try {
                backend = new Backend().start();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return backend;
    }

    static Store store() {
        return get().store();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
