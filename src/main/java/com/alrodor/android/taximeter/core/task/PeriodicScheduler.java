/*
 * Runs one task over and over at a fixed rate, measured in seconds, on a scheduled thread pool
 * that has at least one thread.
 */
package com.alrodor.android.taximeter.core.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeriodicScheduler {

    /**
     * Stays at 1 when the constructor gets 1 or less; for example, 0 or -3 still give one thread.
     */
    private int poolSize = 1;
    private ScheduledExecutorService executor;

    public PeriodicScheduler(int poolSize) {
        if (poolSize > 1) {
            this.poolSize = poolSize;
        }
    }

    public void shutdown() {
        // The executor exists only after schedule has been called, so schedule must come first.
        executor.shutdown();
    }

    public void schedule(int interval, Runnable runnable) {
        // Each call creates a new executor and replaces the field, so shutdown only stops the pool
        // from the latest call. The task first runs with no delay.
        executor = Executors.newScheduledThreadPool(poolSize);
        executor.scheduleAtFixedRate(runnable, 0, interval, TimeUnit.SECONDS);
    }

}
