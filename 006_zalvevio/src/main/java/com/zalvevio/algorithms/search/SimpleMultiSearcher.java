package com.zalvevio.algorithms.search;

import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.algorithms.search.SequenceSearcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Iterator;

/**
 * A super-class implementation of the SequenceSearcher.
 * It builds on a multi-indexer to loop on all included sequences in a container.
 * Extenders of the class need to specify which sequence and selection position is the base point,
 * they have been requested to search from.
 * @see SequenceSearcher
 * @see MultiIndexer
 */
public abstract class SimpleMultiSearcher {
	/**
	 * setSequence holds the locator last loaded into sequenceSearcher, so it is only reloaded when
	 * the current locator changes. firstRegionOnSequence is the first hit on that sequence and is
	 * cleared on each reload.
	 */
	private MultiIndexer multiIndexer;
	private SequenceSearcher sequenceSearcher = new SimpleSequenceSearcher();
	private Iterator<SequenceLocator> sequenceLocators;
	private SequenceLocator sequenceLocator;
	private SequenceLocator setSequence;	// sequenceLocator for sequence set in sequenceSearcher.
	private Region firstRegionOnSequence;

	/**
	 * Set the symbol matcher. Should not be done after setting searcher, but before starting searching,
	 * since the search state is not reset.
	 *
	 * This default implementation just delegates the matcher to the internal SequenceSearcher.
	 * @param matcher the SymbolMatcher to use when matching symbols in the search
	 * @see Searcher.SymbolMatcher
	 */
	public void setSymbolMatcher(Searcher.SymbolMatcher matcher) {
		sequenceSearcher.setSymbolMatcher(matcher);
	}

	/**
	 * Set the multiindexer for this Searcher.
	 *
	 * Should only be called from extending implementations (preferably in a setMyContainer method).
	 * Should not be done after setting searcher, since the search state is not reset.
	 * @param multiIndexer the MultiIndexer to use for indexing consecutive sequences.
	 */
	public void setMultiIndexer(MultiIndexer multiIndexer) {
		this.multiIndexer = multiIndexer;
		sequenceLocators = multiIndexer.getSequenceLocators(true, true);
		// With the locator null, setSequence() below returns at once. The first search chooses and
		// loads the starting sequence.
		sequenceLocator = null;
		setSequence();
	}

	/**
	 * Reset the search.
	 *
	 * The reset is a soft reset, meaning that the symbol matcher is still in effect.
	 */
	public void clear() {
		// Matcher, strand and translation settings are kept. Only the position is reset, so the
		// next search starts again from the selection.
		sequenceSearcher.clear();
		sequenceLocator = null;
	}

	/**
	 * The length of the container, i.e. the total number of indexable symbols
	 * @return the number of indexable symbols in the container.
	 */
	public int getLength() {
		return multiIndexer.getLength();
	}

	/**
	 * The locator of the sequence currently being searched.
	 * @return the locator of the sequence currently being searched.
	 */
	public SequenceLocator getSequenceLocator() {
		return sequenceLocator;
	}


	private void setSequence() {
		// Reloading resets the inner searcher's position, so it is skipped when the sequence has
		// not changed. Without this, a continued search would return the same hit again.
		if (sequenceLocator == null || sequenceLocator.equals(setSequence)) {
			return;
		}
		sequenceSearcher.setSequence(multiIndexer.getBasicSequence(sequenceLocator));
		setSequence = sequenceLocator;
		firstRegionOnSequence = null;
	}

	private SequenceLocator getFirstSequence() {
		// The iterator is rebuilt and already advanced past the first sequence, so the search loop
		// moves on to the second.
		sequenceLocators = multiIndexer.getSequenceLocators(true, true);
		if (sequenceLocators.hasNext()) {
			return sequenceLocators.next();
		}
		return null;
	}

	/**
	 * Searches the current sequence, then each following one. It returns null once past the last
	 * sequence and leaves the first sequence current, so the next call wraps around.
	 */
	public Region searchSequenceFor(String term) {
		int seqPos;
		if (sequenceLocator == null) {
			sequenceLocator = getSequenceFromSelection(multiIndexer);
			if (sequenceLocator == null) {
				sequenceLocator = getFirstSequence();
			} else {	//if sequence is non-null, then the position must also be non-null
				// The iterator is placed after the start sequence, so moving on from it never
				// searches it twice.
				sequenceLocators = multiIndexer.getSequenceLocators(sequenceLocator, null);		// skip to the specified sequence.
				sequenceLocators.next();	// Skip the current sequence to avoid double searching of the current sequence.
			}
		}
		// With no selection on this sequence this is -1. The inner searcher only uses it for a new
		// term or after a miss; otherwise it continues after its last hit.
		seqPos = getSequencePositionFromSelection(multiIndexer, sequenceLocator);	// if sequence is non-null, then the position must also be non-null
		// when this place is reached, searching can begin!
		for ( ; ; ) {
			setSequence();	// must also be called first time, even if sequenceSearcher is already set.
			Region ret = sequenceSearcher.searchSequenceFor(term, seqPos);
			if (ret != null) {
				// Only the first hit on a sequence is recorded. searchNameFor compares against it
				// to avoid repeating a hit.
				if (!ret.equals(firstRegionOnSequence) && firstRegionOnSequence == null) {
					firstRegionOnSequence = ret;
				}
				return ret;
			}
			// Sequences after the start one are searched from their first symbol.
			seqPos = 0;	// ensure start from beginning after first iteration.
			if (!sequenceLocators.hasNext()) {
				// Past the last sequence: rewind so the next call wraps to the first one.
				sequenceLocator = getFirstSequence();
				return null;
			}
			sequenceLocator = sequenceLocators.next();
		}
	}

	public Feature searchAnnotationsFor(String term) {
		int seqPos;
		if (sequenceLocator == null) {
			sequenceLocator = getSequenceFromSelection(multiIndexer);
			if (sequenceLocator == null) {
				sequenceLocator = getFirstSequence();
			} else {	//if sequence is non-null, then the position must also be non-null
				sequenceLocators = multiIndexer.getSequenceLocators(sequenceLocator, null);		// skip to the specified sequence.
				sequenceLocators.next();	// Skip the current sequence to avoid double searching of the current sequence.
			}
		}
		// The annotation search uses the same start and wrap rules as searchSequenceFor.
		seqPos = getSequencePositionFromSelection(multiIndexer, sequenceLocator);	// if sequence is non-null, then the position must also be non-null
		// when this place is reached, searching can begin!
		for ( ; ; ) {
			setSequence();	// must also be called first time, even if sequenceSearcher is already set.
			Feature ret = sequenceSearcher.searchAnnotationsFor(term, seqPos);
			if (ret != null) {
				return ret;
			}
			seqPos = 0;	// ensure start from beginning after first iteration.
			if (!sequenceLocators.hasNext()) {
				sequenceLocator = getFirstSequence();
				return null;
			}
			sequenceLocator = sequenceLocators.next();
		}
	}

	/**
	 * Find the region in the current container corresponding to the specified text.
	 * The found region is clipped to the extent of the container.
	 * @param term the text containing the range search term.
	 * @return the searched location or null if not found.
	 */
	public Region searchPositionFor(String term) {
		// The current sequence is dropped, so the next text search starts again from the
		// selection. The result is clipped to the container, e.g. a region running past a
		// 100-symbol container ends at 100.
		sequenceLocator = null;
		Region ret = sequenceSearcher.searchPositionFor(term);
		if (ret == null) {
			return null;
		}
		return ret.getIntersection(new Region(0, multiIndexer.getLength()));
	}

	/**
	 * A name hit covers the whole sequence and repeats on every call. A hit equal to
	 * firstRegionOnSequence was already returned, so the search moves on to the next sequence.
	 */
	public Region searchNameFor(String term) {
		if (sequenceLocator == null) {
			sequenceLocator = getSequenceFromSelection(multiIndexer);
			if (sequenceLocator == null) {
				sequenceLocator = getFirstSequence();
			} else {	//if sequence is non-null, then the position must also be non-null
				sequenceLocators = multiIndexer.getSequenceLocators(sequenceLocator, null);		// skip to the specified sequence.
				sequenceLocators.next();	// Skip the current sequence to avoid double searching of the current sequence.
			}
		}
		for ( ; ; ) {
			setSequence();
			Region ret = sequenceSearcher.searchNameFor(term);
			if (ret != null && !ret.equals(firstRegionOnSequence)) {
				if (firstRegionOnSequence == null) {
					firstRegionOnSequence = ret;
				}
				return ret;
			}
			if (!sequenceLocators.hasNext()) {
				sequenceLocator = getFirstSequence();
				// No sequence left: rewind to the first one and report no hit.
				break;
			}
			sequenceLocator = sequenceLocators.next();
		}
		return null;
	}

	/**
	 * Get the selected sequence from the container belonging to the internal multiindexer.
	 * This sequence is the base point for the search.
	 * @param multiIndexer
	 * @return the locator of the selected sequence, or null if there is none.
	 */
	protected abstract SequenceLocator getSequenceFromSelection(MultiIndexer multiIndexer);

	/**
	 * Get the selection position from the sequence belonging to the internal multiindexer.
	 * The position SHOULD be attached to the currently searched sequence.
	 * This position is the base point for a finding a base point for the search key.
	 * Typically the position is the end of the current find highlight, or the selection start.
	 * If the specified sequence has no selection, it should return -1, to ensure searching from
	 * the beginning.
	 * @param multiIndexer
	 * @param sequenceLocator the sequence to get the position on
	 * @return a Position from the currently selected sequence.
	 */
	protected abstract int getSequencePositionFromSelection(MultiIndexer multiIndexer, SequenceLocator sequenceLocator);

	/**
	 * Set whether the both strands of nucleotide sequences should be searched.
	 * Should not be done after setting searcher, since the search state is not reset.
	 * This deafault implementation just delegates the setting to the internal SequenceSearcher
	 * @param includeNegativeStrand if true, both strands should be searched
	 */
	public void setIncludeNegativeStrand(boolean includeNegativeStrand) {
		sequenceSearcher.setIncludeNegativeStrand(includeNegativeStrand);
	}

	/**
	 * Set whether the translation of nucleotide sequence should also be searched.
	 * The default setting is false.
	 * Should not be done after setting searcher, since the search state is not reset.
	 * This deafault implementation just delegates to the SequenceSearcher implementation.
	 * @param includeTranslation
	 */
	public void setIncludeTranslation(boolean includeTranslation) {
		sequenceSearcher.setIncludeTranslation(includeTranslation);
	}

}
