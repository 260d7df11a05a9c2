/*
 * Carries one page of search output: the summaries, the total hit count and any errors, messages
 * and warnings.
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

	/**
	 * Arguments come in the order errors, messages, summaries, total, warnings; the three string
	 * lists are stored as given, and totalNumHits may be null since it is an Integer.
	 */
	public SeqDbSearchResult(final List<String> errors,
			final List<String> msgs,
			final List<? extends SeqDbSummary> sums,
			final Integer totalNumHits, List<String> warnings) {
		super();
        this.errors = errors;
		this.msgs = msgs;
		this.summaries = CollectionTools.upcastUnmodifiableList(sums);
		this.totalNumHits = totalNumHits;
		this.warnings = warnings;
	}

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
