/*
 * Records the wall-clock time in milliseconds when start and stop are called, overwriting earlier
 * values.
 */
package com.lorretix.cse.arkenstone.safe_beta.prefs;

public class TimeTracker {
    private long startTime;
    private long stopTime;

    public final void stop() {
        stopTime = System.currentTimeMillis();
    }

    public final void start() {
        startTime = System.currentTimeMillis();
    }
}
