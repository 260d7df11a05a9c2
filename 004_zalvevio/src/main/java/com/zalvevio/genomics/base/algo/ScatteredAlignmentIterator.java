/*
 * Walks the match list's alignments in list order and wraps each in an AlignmentState with a
 * rising order number. At most one state is held ahead in current: peek fills it and next hands it
 * out and clears it. skipTo jumps forward by finding, through the global alignment, the first
 * match that intersects a main position. It never moves backward, and it peeks the new position so
 * that currentEnd follows it.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.List;
import java.util.ListIterator;

/**
 * Iterator over local alignments in a MatchList in the same order as they are listed in the MatchList.
 */
public class ScatteredAlignmentIterator implements PeekableIterator<AlignmentState> {

	private final int mainSequenceLength;
	private final boolean circular;
	private final boolean trimEnds;

	private final List<ScatteredLocalAlignment> matches;
	private final int matchCount;
	private ListIterator<ScatteredLocalAlignment> matchIterator;
	private AlignmentState current;
	/**
	 * Main end of the last peeked state; next does not reset it, and skipTo ignores targets before
	 * it.
	 */
	private int currentEnd;
	/**
	 * Increments on each peek that builds a state, giving every wrapped alignment a distinct order
	 * value.
	 */
	private long alignmentOrder;

	private final GlobalAlignment globalAlignment;
	private final int globalLength;

	public ScatteredAlignmentIterator(MatchList matchList, boolean trimEnds) {
		alignmentOrder = 0;
		mainSequenceLength = matchList.getMainSequenceLength();
		circular = matchList.isCircular();
		this.trimEnds = trimEnds;

		this.matches = matchList.getMatches();
		this.matchIterator = matches.listIterator(0);
		this.current = null;
		this.matchCount = matchList.getMatchCount();
		this.currentEnd = 0;

		this.globalAlignment = matchList.getGlobalAlignment();
		this.globalLength = globalAlignment.getLength(false);
	}

	@Override
	public boolean hasNext() {
		// A peeked but not yet taken state counts as a remaining element.
		return (current != null || matchIterator.hasNext());
	}

	@Override
	public AlignmentState peek() {
		if (current == null) {
			// Builds the state once and reuses it until next; the list iterator fails if no match
			// remains.
			current = new AlignmentState(matchIterator.next(), trimEnds, mainSequenceLength, circular, alignmentOrder++);
			currentEnd = current.getMainEndPosition();
		}
		return current;
	}

	@Override
	public AlignmentState next() {
		final AlignmentState local = peek();
		current = null;
		return local;
	}

	/**
	 * @param main the reference position to jump the iterator to
	 */
	public void skipTo(int main) {
		// Targets that end before the current alignment's end need no jump.
		if (main < currentEnd) {
			return;
		}

		// Maps the main position to an alignment column, then takes n1 from the matches
		// intersecting the span from that column to the end. Jumps only forward, e.g. from next
		// index 5 to match 12; index 5 or lower keeps the iterator where it is.
		int alignmentPosition = globalAlignment.getAlignmentPositionMain(false, main, true);
		int nextMatch = globalAlignment.getIntersectingMatches(false, alignmentPosition, globalLength).n1;
		if (nextMatch <= matchIterator.nextIndex()) {
			return;
		}
		current = null;
		// Discards any peeked state and clamps the restart index to the match count.
		matchIterator = matches.listIterator(Math.min(nextMatch, matchCount));
		if (matchIterator.hasNext()) {
			peek();
		}
	}

	public int getNextIndex() {
		return matchIterator.nextIndex();
	}

	@Override
	public void close() {
	}
}
