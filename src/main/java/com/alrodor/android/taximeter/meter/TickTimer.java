/*
 * Adds time-based fare units. While started, a single-thread scheduler calls run once a second,
 * and every 24th tick in a row adds one unit to the meter. FareMeter.addUnits calls resetCounter,
 * so any unit restarts the count. run and resetCounter share the counter under the same lock.
 */
package com.alrodor.android.taximeter.meter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TickTimer implements Runnable {

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> future;
    private boolean running;
    private int secondsCounter;

    private final FareMeter meter;

    public TickTimer(FareMeter meter) {
        this.meter = meter;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    public void shutdown() {
        // After this, start can no longer schedule ticks, because the executor rejects new tasks.
        scheduler.shutdownNow();
    }

    public synchronized void resetCounter() {
        secondsCounter = 0;
    }

    public void start() {
        // The running flag stops a second schedule from being made. The first tick runs with no
        // delay.
        if (!running) {
            running = true;
            future = scheduler.scheduleAtFixedRate(this, 0, 1, TimeUnit.SECONDS);
        }
    }

    public void stop() {
        if (running) {
            running = false;
            // Cancelling may interrupt a tick that is running. The counter is cleared so that a
            // restart counts from zero.
            future.cancel(true);
            resetCounter();
        }
    }

    // Runs every second; adds one unit after 24 seconds without a unit being added
    @Override
    public synchronized void run() {
        secondsCounter += 1;

        // Ticks 1 to 23 only count. Tick 24 adds a unit, and the nested resetCounter runs under
        // the same lock, which is re-entrant.
        if (secondsCounter < 24) {
            return;
        }

        meter.addUnits(1);
        secondsCounter = 0;
    }

}
