/*
 * Drains the Robolectric main looper, and polls for conditions that are set by work on other
 * threads which posts back to that looper.
 */
package com.alrodor.android.taximeter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs what is posted to the main looper, also what other threads post there a little later. */
public final class MainLooper {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // This allows up to 300 rounds of 50 ms, about 15 seconds, before the final assertion
        // fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
