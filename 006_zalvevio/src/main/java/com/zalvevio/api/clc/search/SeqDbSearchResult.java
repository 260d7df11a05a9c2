/*
 * Carries the outcome of a sequence database search: the result summaries, an optional total hit
 * count, and lists of errors, warnings and messages. All of them are set in the constructor and
 * have no setters.
 */
package com.zalvevio.api.clc.search;

import com.zalvevio.api.base.util.CollectionTools;

import java.util.List;

public class SeqDbSearchResult {

	protected Integer totalNumHits;
	protected List<SeqDbSummary> summaries;
	
	private List<String> warnings;
	private List<String> errors;
	private List<String> msgs;

	
	public SeqDbSearchResult(List<String> errors, List<String> msgs, List<? extends SeqDbSummary> summaries, Integer totalNumHits, List<String> warnings) {
		this.errors = errors;
		this.msgs = msgs;
			// Lets a list of any SeqDbSummary subtype be stored as List<SeqDbSummary>. The other
			// lists are kept as passed.
			this.summaries = CollectionTools.upcastUnmodifiableList(summaries);
		this.totalNumHits = totalNumHits;
		this.warnings = warnings;
	}

	/** @return the total number of hits (may be null) */
	public Integer getTotalNumHits() {
		return totalNumHits;
	}

	public List<SeqDbSummary> getSummaries() {
		return summaries;
	}

	public List<String> getErrors() {
		return errors;
	}

	public List<String> getMsgs() {
		return msgs;
	}
	
	public List<String> getWarnings() {
		return warnings;
	}

}
