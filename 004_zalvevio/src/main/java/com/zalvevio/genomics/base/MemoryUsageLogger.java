/*
 * Tracks the peak memory in use after garbage collections, and only when the
 * CLC_WB_LOG_MEM_AND_BYTES_WRITTEN environment variable is set. When enabled, start forces
 * collections and registers one listener on every collector bean. Each gc notification sums the
 * used bytes over all pools and raises the shared maximum. stop unregisters the listener, and
 * getMaxUsed reads the peak under the class lock.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.logging.ClcLogger;
import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.slf4j.Logger;

public class MemoryUsageLogger {
    private static final Logger log = ClcLogger.getLogger(ClcLogger.Core, "MemoryUsageLoggingUtil");
    /**
     * Written from the notification thread and read by callers, so every access goes through a
     * static synchronized method.
     */
    private static long maxUsed = 0L;

    public static synchronized long getMaxUsed() {
        return maxUsed;
    }

    /**
     * Only whether the variable exists matters; any value, even an empty one, enables logging.
     */
    public static boolean isEnabled() {
        return System.getenv("CLC_WB_LOG_MEM_AND_BYTES_WRITTEN") != null;
    }

    public static void start() {
        // The reset runs before the isEnabled check, so getMaxUsed returns 0 after start when
        // logging is disabled.
        resetMaxUsed();
        if (isEnabled()) {
            runGc();
            resetMaxUsed();
            addGcListeners();
        }

    }

    public static void stop() {
        if (isEnabled()) {
            removeGcListeners();
        }

    }

    private static synchronized void recordUsage(long used) {
        if (used > maxUsed) {
            maxUsed = used;
            log.info("MaxMem: " + used);
        }

    }

    private static synchronized void resetMaxUsed() {
        maxUsed = 0L;
    }

    private static void addGcListeners() {
        for (GarbageCollectorMXBean gcbean : ManagementFactory.getGarbageCollectorMXBeans()) {
            NotificationEmitter emitter = (NotificationEmitter)gcbean;
            // No filter is passed, so every notification reaches gcListener, which checks the type
            // itself.
            emitter.addNotificationListener(gcListener, null, null);
        }

    }

    private static void removeGcListeners() {
        for (GarbageCollectorMXBean gcbean : ManagementFactory.getGarbageCollectorMXBeans()) {
            NotificationEmitter emitter = (NotificationEmitter)gcbean;

            try {
                // A bean without this listener throws ListenerNotFoundException, for example when
                // stop runs without start; it is logged and the loop goes on.
                emitter.removeNotificationListener(gcListener, null, null);
            } catch (ListenerNotFoundException e) {
                log.error("", e);
            }
        }

    }

    private static final NotificationListener gcListener = new NotificationListener() {
        public void handleNotification(Notification notification, Object handback) {
            if (notification.getType().equals("com.sun.management.gc.notification")) {
                GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData)notification.getUserData());
                Map<String, MemoryUsage> mu = info.getGcInfo().getMemoryUsageAfterGc();
                long used = 0L;

                for (Map.Entry<String, MemoryUsage> entry : mu.entrySet()) {
                    used += entry.getValue().getUsed();
                }

                MemoryUsageLogger.recordUsage(used);
            }

        }
    };

    /**
     * Makes four System.gc calls 100 ms apart. After an interrupt the flag is restored, so later
     * sleeps throw at once and the remaining calls run back to back.
     */
    private static void runGc() {
        int iter = 4;

        for(int i = 0; i < iter; ++i) {
            try {
                System.gc();
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

    }
}
