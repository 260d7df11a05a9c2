package com.zalvevio.api.free.algorithms;

import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

/**
 * Adds what it knows about a run to the history entry of the objects the run made.
 */
public interface HistoryInfoProvider {

    void addHistoryInfo(HistoryEntry entry);
}
