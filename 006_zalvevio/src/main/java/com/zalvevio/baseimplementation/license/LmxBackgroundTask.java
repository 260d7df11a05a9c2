package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.clc.base.util.ClcRunnable;

import java.util.concurrent.TimeUnit;

/**
 * Background task which calls {@code performBackgroundCheck()} on the LMX
 * Center at fixed intervals. Intervals are set by the {@code INITIAL_DELAY} and
 * {@code DELAY} constants.
 *
 */
public class LmxBackgroundTask implements ClcRunnable {

    /**
     * Delay in miliseconds between LMX checks. Currently set to 2 minutes.
     */
    public static final long DELAY = TimeUnit.MINUTES.toMillis(2);

    /**
     * Initial delay in miliseconds before LMX checks should be performed.
     * Currently set to 1 minute.
     */
    public static final long INITIAL_DELAY = TimeUnit.MINUTES.toMillis(1);

    private LmxCenter center;

    public LmxBackgroundTask(LmxCenter lc) {
        this.center = lc;
    }

    @Override
    public void run(Control c) throws InterruptedException {
        // Wait a little before the first check.
        Thread.sleep(INITIAL_DELAY);

        // shouldStop is only read after a full sleep, so stopping can take up to DELAY (two
        // minutes) plus one check. An interrupt ends the task sooner by propagating
        // InterruptedException.
        while (!c.shouldStop()) {
            center.performBackgroundCheck();
            Thread.sleep(DELAY);
        }
    }
}
