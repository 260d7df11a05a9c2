/*
 * Holds three search switches for a side panel (include the negative strand, include less
 * ambiguous symbols, include more ambiguous symbols) and stores them in a State under fixed keys.
 * loadModel and saveModel use the same three keys, so a saved State loads back into the same
 * values. getSymbolMatcher turns the two ambiguity switches into one Searcher matcher.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

public class AdvancedSequenceSearchModel extends SidePanelModel {

	private static final String KEY_INCLUDE_NEGATIVE_STRAND = "includeNegativeStrand";
	private static final String KEY_INCLUDE_LESS_AMBIGUOUS = "includeLessAmbiguousSymbols";
	private static final String KEY_INCLUDE_MORE_AMBIGUOUS = "includeMoreAmbiguousSymbols";
	private boolean includeNegativeStrand, includeLessAmbiguousSymbols, includeMoreAmbiguousSymbols;

	public AdvancedSequenceSearchModel() {
		super("Advanced search parameters");
	}

	/**
	 * A key missing from the State keeps the current field value, because that value is passed as
	 * the default.
	 */
	public void loadModel(State s) {
		includeNegativeStrand = (Boolean) s.get(KEY_INCLUDE_NEGATIVE_STRAND, Boolean.class, includeNegativeStrand);
		includeLessAmbiguousSymbols = (Boolean) s.get(KEY_INCLUDE_LESS_AMBIGUOUS, Boolean.class, includeLessAmbiguousSymbols);
		includeMoreAmbiguousSymbols = (Boolean) s.get(KEY_INCLUDE_MORE_AMBIGUOUS, Boolean.class, includeMoreAmbiguousSymbols);
	}

	public State saveModel() {
		State s = new State();
		s.put(KEY_INCLUDE_NEGATIVE_STRAND, includeNegativeStrand);
		s.put(KEY_INCLUDE_LESS_AMBIGUOUS, includeLessAmbiguousSymbols);
		s.put(KEY_INCLUDE_MORE_AMBIGUOUS, includeMoreAmbiguousSymbols);
		return s;
	}

	/**
	 * The parameter order (less, more, strand) is not the field order, so callers must pass the
	 * strand flag last; no change event is fired here.
	 */
	public void set(boolean includeLessAmbiguous, boolean includeMoreAmbiguous, boolean includeNegativeStrand) {
		this.includeLessAmbiguousSymbols = includeLessAmbiguous;
		this.includeMoreAmbiguousSymbols = includeMoreAmbiguous;
		this.includeNegativeStrand = includeNegativeStrand;
	}

	public boolean includeNegativeStrand() {
		return includeNegativeStrand;
	}

	public boolean includeLessAmbiguousSymbols() {
		return includeLessAmbiguousSymbols;
	}

	public boolean includeMoreAmbiguousSymbols() {
		return includeMoreAmbiguousSymbols;
	}

	/**
	 * Both on gives COULD_BE_IDENTICAL_MATCHER, only less gives QUERY_MORE_AMBIGUOUS_MATCHER, only
	 * more gives QUERY_LESS_AMBIGUOUS_MATCHER, and neither gives SYNONYMS_MATCHER.
	 */
	public Searcher.SymbolMatcher getSymbolMatcher() {
		if (includeLessAmbiguousSymbols && includeMoreAmbiguousSymbols)
			return Searcher.COULD_BE_IDENTICAL_MATCHER;
		else if (includeLessAmbiguousSymbols)
			return Searcher.QUERY_MORE_AMBIGUOUS_MATCHER;
		else if (includeMoreAmbiguousSymbols)
			return Searcher.QUERY_LESS_AMBIGUOUS_MATCHER;
		else
			return Searcher.SYNONYMS_MATCHER;
	}

	public String getId() {
		return "AdvancedSequenceSearchModel";
	}

	/**
	 * Defaults: negative strand and less ambiguous symbols on, more ambiguous off, panel
	 * collapsed.
	 */
	public void setToFactory() {
		includeNegativeStrand = true;
		includeLessAmbiguousSymbols = true;
		includeMoreAmbiguousSymbols = false;
		setExpanded(false);
	}
}
