package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

/**
 * Adds to a history entry before it is written.
 */
public interface HistoryEntryEnricher {

	/**
	 * Adds nothing.
	 */
	HistoryEntryEnricher NULL = new HistoryEntryEnricher() {

		public void enrich(HistoryEntry entry) {
		}

	};

	void enrich(HistoryEntry entry);

}
