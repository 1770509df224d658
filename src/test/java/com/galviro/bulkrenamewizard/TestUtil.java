package com.galviro.bulkrenamewizard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper until a condition holds, so that AsyncTasks and loaders, which work on real
 * background threads, can deliver.
 */
public final class TestUtil {

    private TestUtil() {
    }

    public static void waitFor(final Callable<Boolean> condition) {
        final long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(10);
            }
        } catch (final Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }
}
