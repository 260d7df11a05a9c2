package com.zalvevio.api.clc.base.workflow.log;

import com.zalvevio.api.free.datatypes.batch.AlgoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class for combining multiple logs into a single log which
 * is written to
 */
public class WorkflowLogCombiner {
    /**
     * Container for a log of "incoming" data
     */
    public static interface IncomingLog {
        /**
         * Get a prefix to be used for log entries in input {@link #getLog()}
         * @return A prefix to be used for log entries in input {@link #getLog()}
         */
        String getEntryPrefix();

        /**
         * Get the log to use
         * @return The log to use
         */
        AlgoLog getLog();
    }

    /**
     * An internal representation of the log entries
     */
    private static class ChildLogEntry {
        private final String entryPrefix;
        private final String originalEntry;
        private final Date date;

        public ChildLogEntry(String entryPrefix, String originalEntry, Date date) {
            this.entryPrefix = entryPrefix;
            this.originalEntry = originalEntry;
            this.date = date;
        }

        public Date getDate() {
            return date;
        }

        public String getEntry() {
            // A null or blank prefix leaves the entry unchanged; otherwise, e.g. prefix "Map" and
            // entry "done" give "[Map] done".
            if (StringUtils.isNotBlank(entryPrefix)) {
                return '[' + entryPrefix + "] " + originalEntry;
            }
            return originalEntry;
        }
    }

    /**
     * Comparator for ordering child log entries by date
     */
    private static class ChildLogEntryComparator implements Comparator<ChildLogEntry> {
        public static final Comparator<ChildLogEntry> INSTANCE = new ChildLogEntryComparator();

        @Override
        public int compare(ChildLogEntry a, ChildLogEntry b) {
            // Every entry needs a non-null date, or the sort throws. Collections.sort is stable,
            // so entries with equal dates keep the order they were added in.
            return a.getDate().compareTo(b.getDate());
        }
    }

    /** The target to which to write log entries */
    private final AlgoLog target;

    /** Buffer for log entries */
    private final List<ChildLogEntry> entries = new ArrayList<>();

    /**
     * The target is only written in writeEntries; addLog only buffers entries in memory.
     */
    public WorkflowLogCombiner(AlgoLog target) {
        this.target = target;
    }

    /**
     * Combine an individual log into the target log
     * @param log A log to be <b>appended</b> to the target log
     */
    public void addLog(IncomingLog log) {
        // Every entry of one incoming log gets the same prefix, taken once here.
        final String entryPrefix = log.getEntryPrefix();
        final AlgoLog childLog = log.getLog();

        // The child log's usage count is raised only while its entries are read, then lowered
        // again.
        childLog.increaseUsage();

        final int entryCount = childLog.size();
        for (int i = 0; i < entryCount; ++i) {
            final Date date = childLog.getDate(i);
            final String logEntry = childLog.getLogEntry(i);

            entries.add(new ChildLogEntry(entryPrefix, logEntry, date));
        }

        childLog.decreaseUsage();
    }

    /**
     * <p>Append log entries to the target log, ordered by date, inside a no-undo-block.
     */
    public void writeEntries() {
        // write in order
        Collections.sort(entries, ChildLogEntryComparator.INSTANCE);

        // All merged entries are added to the target inside one no-undo block.
        target.startNoUndoBlock();
        {
            // The buffer is never cleared, so a second call writes every entry again, along with
            // any added since.
            for (ChildLogEntry entry : entries) {
                final Date date = entry.getDate();
                final String text = entry.getEntry();

                target.addEntry(text, date);
            }
        }
        target.endNoUndoBlock();
    }
}
