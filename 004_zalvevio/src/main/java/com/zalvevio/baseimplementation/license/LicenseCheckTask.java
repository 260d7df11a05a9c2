/*
 * Background loop that waits one minute, then calls the LmxCenter's performBackgroundCheck every
 * two minutes until the control asks it to stop.
 */
package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.util.ClcRunnable;

import java.util.concurrent.TimeUnit;

public class LicenseCheckTask implements ClcRunnable {
    public static final long REFRESH_INTERVAL;
    public static final long INITIAL_DELAY;
    private LmxCenter refresher;

    public LicenseCheckTask(LmxCenter refresher) {
        this.refresher = refresher;
    }

    @Override
    public void run(ClcRunnable.Control control) throws InterruptedException {
        // The stop flag is read only between sleeps, so a stop request waits out the current
        // sleep; an interrupt instead ends the loop by throwing InterruptedException.
        Thread.sleep(INITIAL_DELAY);

        while(!control.shouldStop()) {
            this.refresher.performBackgroundCheck();
            Thread.sleep(REFRESH_INTERVAL);
        }

    }

    static {
        REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(2L);
        INITIAL_DELAY = TimeUnit.MINUTES.toMillis(1L);
    }
}
