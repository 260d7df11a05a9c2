package com.zalvevio.api.clc.search;

import com.zalvevio.api.base.util.CollectionTools;

import java.util.List;

/**
 * Immutable-reference holder for one page of database search output. It carries the summaries, the
 * total hit count, the ids, and the errors, warnings and messages. Lists other than the summaries
 * are kept and returned exactly as passed in.
 */
public class SeqDbSearchResult {
    protected Integer totalNumHits;
    protected List<SeqDbSummary> summaries;
    private List<String> ids;
    private List<String> warnings;
    private List<String> errors;
    private List<String> msgs;

    public SeqDbSearchResult(List<String> errors, List<String> ids, List<String> msgs, List<? extends SeqDbSummary> _summaries, Integer totalNumHits, List<String> warnings) {
        this.errors = errors;
        this.ids = ids;
        this.msgs = msgs;
        // The upcast helper lets a list of any SeqDbSummary subtype be stored as
        // List<SeqDbSummary>.
        summaries = CollectionTools.<SeqDbSummary>upcastUnmodifiableList(_summaries);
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

    public List<String> getIds() {
        return ids;
    }

    public List<String> getMsgs() {
        return msgs;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
