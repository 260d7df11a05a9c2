/*
 * Tracks the peak heap use seen after garbage collections, active only when an environment
 * variable is present. setupMemoryUsageLogging clears the peak and, when enabled, runs a few
 * collections and attaches one shared listener to every collector bean. After each collection the
 * listener sums the used bytes of all pools and records and logs any new peak.
 * endMemoryUsageLogging detaches the listener, so it should follow setup.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.util;

import com.zalvevio.api.base.logging.ClcLogger;
import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.slf4j.Logger;

public class MemoryUsageLoggingUtil {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "MemoryUsageLoggingUtil");
	private static final int NUM_GC_COLLECTIONS = 4;

	/**
	 * Read and written only inside synchronized static methods, so GC notification threads and
	 * callers see a consistent value.
	 */
	private static long maxMemoryUsage = 0L;

	public static synchronized long getMaxMemoryUsage() {
		return MemoryUsageLoggingUtil.maxMemoryUsage;
	}

	public static boolean isMemoryUsageLoggingEnabled() {
		// Only presence matters, so any value, even empty, enables logging.
		return System.getenv("CLC_WB_LOG_MEM_AND_BYTES_WRITTEN") != null;
	}

	public static void setupMemoryUsageLogging() {
		// Cleared even when logging is disabled, so getMaxMemoryUsage then returns 0.
		resetMaxMemoryUsage();
		if (isMemoryUsageLoggingEnabled()) {
			// Run some garbage collections before monitoring starts;
			// System.gc() does not guarantee a collection.
			garbageCollect();
			resetMaxMemoryUsage();
			installGcMemoryMonitoring();
		}
	}

	public static void endMemoryUsageLogging() {
		if (isMemoryUsageLoggingEnabled()) {
			uninstallGcMemoryMonitoring();
		}
	}

	/**
	 * Only a strictly larger value replaces the peak, so each logged line is a new maximum.
	 */
	private static synchronized void setMaxMemoryUsage(long maxUsedMemory) {
		if (maxUsedMemory > MemoryUsageLoggingUtil.maxMemoryUsage) {
			MemoryUsageLoggingUtil.maxMemoryUsage = maxUsedMemory;
			LOGGER.info("MaxMem: " + maxUsedMemory);
		}
	}

	private static synchronized void resetMaxMemoryUsage() {
		MemoryUsageLoggingUtil.maxMemoryUsage = 0L;
	}

	private static void installGcMemoryMonitoring() {
		// get all the GarbageCollectorMXBeans
		List<GarbageCollectorMXBean> gcbeans = java.lang.management.ManagementFactory
				.getGarbageCollectorMXBeans();
		// Install a notification handler for each bean
		for (GarbageCollectorMXBean gcbean : gcbeans) {
			NotificationEmitter emitter = (NotificationEmitter) gcbean;
			// One shared listener instance is used so that uninstall can remove it by identity
			// with the same null filter and handback.
			NotificationListener listener = GC_LISTENER;
			// Add the listener
			emitter.addNotificationListener(listener, null, null);
		}
	}

	private static void uninstallGcMemoryMonitoring() {
		// get all the GarbageCollectorMXBeans
		List<GarbageCollectorMXBean> gcbeans = java.lang.management.ManagementFactory
				.getGarbageCollectorMXBeans();
		// Remove the notification handler from each bean
		for (GarbageCollectorMXBean gcbean : gcbeans) {
			NotificationEmitter emitter = (NotificationEmitter) gcbean;
			try {
				emitter.removeNotificationListener(GC_LISTENER, null, null);
			} catch (ListenerNotFoundException e) {
				// Thrown when no matching registration exists, for example if end runs without an
				// enabled setup; it is logged and the loop goes on to the other beans.
				LOGGER.error("", e);
			}
		}
	}

	private static final NotificationListener GC_LISTENER = new NotificationListener() {

		@Override
		public void handleNotification(Notification notification, Object handback) {
			// The listener is registered with no filter, so other notification types are ignored
			// here.
			if (notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
				// get the information associated with this notification
				GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData) notification
						.getUserData());

				// Uses usage after this collection, summed over every memory pool, giving total
				// bytes still live.
				Map<String, MemoryUsage> mem = info.getGcInfo().getMemoryUsageAfterGc();
				// all data in a notification is measured in bytes
				long used = 0;
				for (Map.Entry<String, MemoryUsage> entry : mem.entrySet()) {
					MemoryUsage memdetail = entry.getValue();
					long memUsed = memdetail.getUsed();
					used += memUsed;
				}
				MemoryUsageLoggingUtil.setMaxMemoryUsage(used);
			}
		}

	};

	// Request a few garbage collections, pausing briefly after each
	private static void garbageCollect() {
		// Four rounds with a 100 ms pause each, because System.gc() is only a request.
		for (int i = 0; i < NUM_GC_COLLECTIONS; i++) {
			try {
				System.gc();
				Thread.sleep(100);
			} catch (InterruptedException x) {
				// Restores the interrupt flag and keeps looping, so later sleeps throw at once and
				// the remaining rounds run without pausing.
				Thread.currentThread().interrupt();
			}
		}
	}

}
