/*
 * Runs a loop that sleeps for a fixed interval and measures the real time between passes. When a
 * pass comes later than interval plus tolerance, it logs a warning with the actual, expected and
 * allowed durations. The loop ends only once the control reports shouldStop.
 */
package com.zalvevio.baseimplementation.session;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.ClcRunnable;

import java.util.Date;

import org.slf4j.Logger;

public class PauseChecker implements ClcRunnable {
	private final long intervalMillis;
	private long lastCheckMillis;
	private final long toleranceMillis;

	public PauseChecker(long intervalMillis, long toleranceMillis) {
		this.intervalMillis = intervalMillis;
		this.toleranceMillis = toleranceMillis;
	}

	@Override
	public void run(com.zalvevio.api.base.util.ClcRunnable.Control control) {
		Logger logger = ClcLogger.getLogger(
				ClcLogger.Core, com.zalvevio.baseimplementation.session.PauseChecker.class);
		logger.info("PauseChecker: thread started");
		// Set before the first pass so that the first measured gap is close to zero.
		lastCheckMillis = System.currentTimeMillis();
		while (!control.shouldStop()) {
			long now = System.currentTimeMillis();
			// Example: interval 1000 and tolerance 500 give a limit of 1500 ms, so a 1700 ms gap
			// warns and a 1400 ms gap does not.
			if (now - lastCheckMillis > intervalMillis + toleranceMillis) {
				logger.warn("WARNING: " + new Date() + " PauseChecker waited for " + formatDuration(now - lastCheckMillis)
						+ ". (" + formatDuration(intervalMillis) + " expected,  "
						+ formatDuration(intervalMillis + toleranceMillis) + " allowed.)");
			}
			lastCheckMillis = now;
			try {
				Thread.sleep(intervalMillis);
			} catch (InterruptedException interruptedexception1) {
				// An interrupt only cuts the sleep short and returns to the stop check; it does
				// not end the thread by itself.
				continue;
			}
		}
	}

	/**
	 * Shows at most two units and truncates the rest: 125000 ms gives 2 min, 5 sec, and 3723000 ms
	 * gives 1 h, 2 min.
	 */
	private static String formatDuration(long millis) {
		if (millis < 1000L)
			return millis + " ms";
		if (millis < 60000L) {
			long seconds = millis / 1000L;
			long restMillis = millis % 1000L;
			return String.format("%d sec, %d ms", new Object[] { Long.valueOf(seconds), Long.valueOf(restMillis) });
		}
		if (millis < 3600000L) {
			long minutes = millis / 60000L;
			long restSeconds = (millis % 60000L / 1000L);
			return String.format("%d min, %d sec", new Object[] { Long.valueOf(minutes), Long.valueOf(restSeconds) });
		} else {
			long hours = millis / 3600000L;
			long restMinutes = millis % 3600000L / 60000L;
			return String.format("%d h, %d min", new Object[] { Long.valueOf(hours), Long.valueOf(restMinutes) });
		}
	}
}
