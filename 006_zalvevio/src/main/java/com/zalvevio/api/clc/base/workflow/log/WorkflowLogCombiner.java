/*
 * Merges the entries of several algorithm logs into one target log. addLog copies each incoming
 * entry, with its prefix and date, into a buffer. writeEntries then sorts the buffer by date and
 * appends every entry to the target inside one no-undo block. The buffer is not cleared, so
 * calling writeEntries twice writes the entries twice.
 */
package com.zalvevio.api.clc.base.workflow.log;

import com.zalvevio.api.free.datatypes.batch.AlgoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WorkflowLogCombiner {

    public interface IncomingLog {
        String getEntryPrefix();
        AlgoLog getLog();
    }


    private final AlgoLog target;
    private final List<ChildLogEntry> entries = new ArrayList<ChildLogEntry>();

    public WorkflowLogCombiner(AlgoLog target) {
        this.target = target;
    }

    public void addLog(IncomingLog incomingLog) {
        String entryPrefix = incomingLog.getEntryPrefix();
        AlgoLog algoLog = incomingLog.getLog();
        // The incoming log's usage count is raised only while its entries are copied and lowered
        // right after the reads.
        algoLog.increaseUsage();
        int size = algoLog.size();
        for (int i = 0; i < size; i++) {
            Date date = algoLog.getDate(i);
            String originalEntry = algoLog.getLogEntry(i);
            entries.add(new ChildLogEntry(entryPrefix, originalEntry, date));
        }
        algoLog.decreaseUsage();
    }

    public void writeEntries() {
        // Collections.sort is stable, so entries with equal dates keep the order in which addLog
        // added them, for example log A's entries before log B's.
        Collections.sort(entries, ChildLogEntryComparator.INSTANCE);
        target.startNoUndoBlock();
        for (ChildLogEntry childLogEntry : entries) {
            Date date = childLogEntry.getDate();
            String entry = childLogEntry.getEntry();
            target.addEntry(entry, date);
        }
        target.endNoUndoBlock();
    }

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
            // A prefix "A" and an entry "done" give "[A] done"; a null or blank prefix leaves the
            // entry as it was.
            if (StringUtils.isNotBlank(entryPrefix)) {
                return "[" + entryPrefix + "] " + originalEntry;
            } else {
                return originalEntry;
            }
        }

    }

    private static class ChildLogEntryComparator implements Comparator<ChildLogEntry> {

        public static final Comparator<ChildLogEntry> INSTANCE = new ChildLogEntryComparator();

        @Override
        public int compare(ChildLogEntry o1, ChildLogEntry o2) {
            Date d1 = o1.getDate();
            Date d2 = o2.getDate();
            // Orders by date alone, earliest first; the entry text plays no part.
            return d1.compareTo(d2);
        }

    }

}
