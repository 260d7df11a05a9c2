/*
 * Walks the match list's alignments in list order, wrapping each in a Match numbered by a running
 * counter, and lets callers look at the next Match before taking it. peek builds and caches the
 * Match, and next hands back that cached Match and clears it. forwardTo asks the global alignment
 * for the first match intersecting a main position and jumps the list iterator there, dropping the
 * cached peek; it only ever moves forward.
 */
package com.zalvevio.genomics.base.algo.localrealignment.util;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.List;
import java.util.ListIterator;

public class MatchIterator implements PeekableIterator<Match> {
	private final int mainLength;
	private final boolean isMainCircular;
	private final boolean withUnalignedEnds;
	private final List<ScatteredLocalAlignment> checkedOutMatches;
	private final int totalMatchCount;
	private ListIterator<ScatteredLocalAlignment> matchIterator;
	private Match peek;
	private int lastSeenMainEndPosition;
	private long matchCounter = 0;

	/** The GlobalAlignment. */
	private final GlobalAlignment globalAlignment;

	/** The GlobalAlignment length. */
	private final int globalAlignmentLength;

	public MatchIterator(final MatchList matchList, final boolean withUnalignedEnds) {
		this.mainLength = matchList.getMainSequenceLength();
		this.isMainCircular = matchList.isCircular();
		this.withUnalignedEnds = withUnalignedEnds;
		this.checkedOutMatches = matchList.getMatches();
		this.matchIterator = checkedOutMatches.listIterator(0);
		this.peek = null;
		this.totalMatchCount = matchList.getMatchCount();
		this.lastSeenMainEndPosition = 0;
		this.globalAlignment = matchList.getGlobalAlignment();
		this.globalAlignmentLength = this.globalAlignment.getLength(false);
	}

	@Override
	public boolean hasNext() {
		return this.peek != null || this.matchIterator.hasNext();
	}

	@Override
	public Match peek() {
		if (this.peek == null) {
			// The counter counts Matches in the order they are built, so after a forwardTo jump it
			// no longer equals the list index.
			this.peek = new Match(this.matchIterator.next(), this.withUnalignedEnds, this.mainLength, this.isMainCircular, this.matchCounter);
			this.matchCounter++;
			this.lastSeenMainEndPosition = this.peek.getMainEnd();
		}
		return this.peek;
	}

	@Override
	public Match next() {
		final Match returnValue = this.peek();
		this.peek = null;
		return returnValue;
	}

	@Override
	public void close() {
		return;
	}

	/** Skips ahead to the first match intersecting the given main position, if that lies beyond the current one. */
	public void forwardTo(final int mainPosition) {
		// Positions before the main end of the last built Match are never skipped to.
		if (mainPosition < this.lastSeenMainEndPosition) return;
		final int alignmentPosition = this.globalAlignment.getAlignmentPositionMain(false, mainPosition, true);
		// n1 of the intersecting range is used as the list index of the first match found from
		// that alignment position to the end.
		final int fastForwardToMatchIndex = this.globalAlignment.getIntersectingMatches(false, alignmentPosition, this.globalAlignmentLength).n1;
		// A target at or behind the next index leaves the iterator and any cached peek untouched.
		if (fastForwardToMatchIndex <= matchIterator.nextIndex()) return;
		this.peek = null;
		// Capping at the match count keeps the start index no greater than the list size.
		this.matchIterator = this.checkedOutMatches.listIterator(Math.min(fastForwardToMatchIndex, this.totalMatchCount));
		// Building the Match now updates lastSeenMainEndPosition for the new position.
		if (matchIterator.hasNext())
			this.peek();
	}

	/**
	 * Once a Match has been peeked, this index already points past it.
	 */
	public int getCurrentMatchIndex() {
		return this.matchIterator.nextIndex();
	}
}
