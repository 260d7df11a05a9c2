/*
 * Keeps a bounded, newest-first history of completed processes, each stamped with its completion
 * time and whether it failed, and answers counts and failure fractions over either the whole
 * history or a trailing time window. addCompletedProcess pushes onto the front and trims from the
 * back, so entries stay ordered by completion time, and count relies on that order to stop at the
 * first entry older than the window. The deque and both limits are shared state; every instance
 * method that reads or changes them synchronizes on the single instance that getInstance creates
 * lazily.
 */
package com.zalvevio.server.managers.monitoring;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Monitors completed processes: a bounded history of the most recent ones, each with the time it
 * completed and whether it failed.
 */
public class ProcessMonitoring implements ProcessMonitoringMXBean {
    /**
     * Created on the first getInstance call; the constructor is private, so this is the only
     * instance.
     */
    private static ProcessMonitoring INSTANCE;

    private static final class CompletedProcess {
        private final long completedAt;
        private final boolean failed;

        private CompletedProcess(long completedAt, boolean failed) {
            this.completedAt = completedAt;
            this.failed = failed;
        }
    }

    // Newest first
    private final Deque<CompletedProcess> history = new ArrayDeque<CompletedProcess>();
    /**
     * Clamped to zero or more by setMaxSizeOfHistory; at zero each added process is dropped again
     * at once.
     */
    private int maxSizeOfHistory = 1000;
    /**
     * Length of the window for the WithinTimeFrame getters, 86,400,000 ms by default.
     */
    private long timeFrameInMilliseconds = TimeUnit.HOURS.toMillis(24);

    private ProcessMonitoring() {
    }

    public static synchronized ProcessMonitoring getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ProcessMonitoring();
        }

        return INSTANCE;
    }

    /**
     * Records a process that has completed now. The oldest entries are dropped once the history
     * is full.
     */
    public synchronized void addCompletedProcess(boolean failed) {
        history.addFirst(new CompletedProcess(System.currentTimeMillis(), failed));
        trimHistory();
    }

    private void trimHistory() {
        // Removes from the tail, which holds the oldest entries: with the limit at 1000, the
        // 1001st add drops the oldest one.
        while (history.size() > maxSizeOfHistory) {
            history.removeLast();
        }
    }

    private int count(boolean onlyFailed, boolean onlyWithinTimeFrame) {
        // Cutoff taken once per call: with now at 100000 and a 60000 ms frame, entries completed
        // before 40000 fall outside.
        long since = System.currentTimeMillis() - timeFrameInMilliseconds;
        int count = 0;
        Iterator<CompletedProcess> iterator = history.iterator();
        while (iterator.hasNext()) {
            CompletedProcess process = iterator.next();
            if (onlyWithinTimeFrame && process.completedAt < since) {
                // Stopping here is correct only because the history is newest first, so every
                // later entry is at least as old.
                break;
            }
            if (!onlyFailed || process.failed) {
                count++;
            }
        }
        return count;
    }

    private static double fraction(int part, int whole) {
        // An empty whole gives 0.0 rather than NaN; for example, 3 failures out of 12 give 0.25.
        return whole == 0 ? 0.0 : (double) part / whole;
    }

    @Override
    public synchronized int getNumberOfFailedProcessesWithinTimeFrame() {
        return count(true, true);
    }

    @Override
    public synchronized int getNumberOfProcessesWithinTimeFrame() {
        return count(false, true);
    }

    @Override
    public synchronized double getFractionOfFailedProcessesWithinTimeFrame() {
        // Both counts run under the same lock, so no add can land between them.
        return fraction(count(true, true), count(false, true));
    }

    @Override
    public synchronized long getTimeFrameInMilliseconds() {
        return timeFrameInMilliseconds;
    }

    @Override
    public synchronized void setTimeFrameInMilliseconds(long durationInMilliseconds) {
        // Only the windowed queries read this, and the history is not trimmed by it; a negative
        // value puts the cutoff after now, so those counts become 0.
        this.timeFrameInMilliseconds = durationInMilliseconds;
    }

    @Override
    public synchronized int getNumberOfFailedProcessesInHistory() {
        return count(true, false);
    }

    @Override
    public synchronized double getFractionOfFailedProcessesInHistory() {
        // history.size() equals count(false, false), so the fraction covers every retained entry.
        return fraction(count(true, false), history.size());
    }

    @Override
    public synchronized int getNumberOfProcessesInHistory() {
        return history.size();
    }

    @Override
    public synchronized void setMaxSizeOfHistory(int maxSize) {
        this.maxSizeOfHistory = Math.max(0, maxSize);
        // Trims at once, so a smaller limit applies without waiting for the next add.
        trimHistory();
    }

    @Override
    public synchronized int getMaxSizeOfHistory() {
        return maxSizeOfHistory;
    }
}
