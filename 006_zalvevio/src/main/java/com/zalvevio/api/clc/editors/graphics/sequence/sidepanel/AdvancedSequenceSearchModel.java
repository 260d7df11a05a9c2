/*
 * Holds three search flags for a side panel, writes them into a new State under three fixed keys
 * in saveModel and reads them back from a State in loadModel. getSymbolMatcher turns the two
 * ambiguity flags into one of four Searcher matchers, and setToFactory restores fixed defaults and
 * collapses the panel.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

public class AdvancedSequenceSearchModel extends SidePanelModel {

	/**
	 * These keys are shared by loadModel and saveModel, so renaming one means states written under
	 * the old key are no longer read back into that field.
	 */
	private static final String KEY_INCLUDE_NEGATIVE_STRAND = "includeNegativeStrand";
	private static final String KEY_INCLUDE_LESS_AMBIGUOUS = "includeLessAmbiguousSymbols";
	private static final String KEY_INCLUDE_MORE_AMBIGUOUS = "includeMoreAmbiguousSymbols";

	private boolean includeNegativeStrand;
	private boolean includeLessAmbiguousSymbols;
	private boolean includeMoreAmbiguousSymbols;

	public AdvancedSequenceSearchModel() {
		super("Advanced search parameters");
	}

	/**
	 * Each result is cast to Boolean and unboxed into the field, and the field's current value is
	 * passed as the third argument of State.get.
	 */
	public void loadModel( final State state ) {
		includeNegativeStrand = (Boolean) state.get( KEY_INCLUDE_NEGATIVE_STRAND, Boolean.class, includeNegativeStrand );
		includeLessAmbiguousSymbols = (Boolean) state.get( KEY_INCLUDE_LESS_AMBIGUOUS, Boolean.class, includeLessAmbiguousSymbols );
		includeMoreAmbiguousSymbols = (Boolean) state.get( KEY_INCLUDE_MORE_AMBIGUOUS, Boolean.class, includeMoreAmbiguousSymbols );
	}

	public State saveModel() {
		final State model = new State();
		model.put(KEY_INCLUDE_NEGATIVE_STRAND, includeNegativeStrand );
		model.put(KEY_INCLUDE_LESS_AMBIGUOUS, includeLessAmbiguousSymbols );
		model.put(KEY_INCLUDE_MORE_AMBIGUOUS, includeMoreAmbiguousSymbols );
		return model;
	}

	/**
	 * The parameter order is less-ambiguous, more-ambiguous, negative strand, which differs from
	 * the field order, so callers must follow it.
	 */
	public void set( final boolean includeLessAmbiguousSymbols, final boolean includeMoreAmbiguousSymbols, final boolean includeNegativeStrand ) {
		this.includeLessAmbiguousSymbols = includeLessAmbiguousSymbols;
		this.includeMoreAmbiguousSymbols = includeMoreAmbiguousSymbols;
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
	 * Both flags give COULD_BE_IDENTICAL_MATCHER, only the less flag gives
	 * QUERY_MORE_AMBIGUOUS_MATCHER, only the more flag gives QUERY_LESS_AMBIGUOUS_MATCHER, and
	 * neither gives SYNONYMS_MATCHER. For example, the factory settings (less true, more false)
	 * yield QUERY_MORE_AMBIGUOUS_MATCHER.
	 */
	public Searcher.SymbolMatcher getSymbolMatcher() {
		if( includeLessAmbiguousSymbols && includeMoreAmbiguousSymbols ) {
			return Searcher.COULD_BE_IDENTICAL_MATCHER;
		} else if( includeLessAmbiguousSymbols ) {
			return Searcher.QUERY_MORE_AMBIGUOUS_MATCHER;
		} else if( includeMoreAmbiguousSymbols ) {
			return Searcher.QUERY_LESS_AMBIGUOUS_MATCHER;
		} else {
			return Searcher.SYNONYMS_MATCHER;
		}
	}

	@Override
	public String getId() {
		return "AdvancedSequenceSearchModel";
	}

	public void setToFactory() {
		includeNegativeStrand = true;
		includeLessAmbiguousSymbols = true;
		includeMoreAmbiguousSymbols = false;
		setExpanded( false );
	}
}
