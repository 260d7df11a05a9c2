/*
 * Static helpers that relate basic and scattered local alignments to the main sequence and to a
 * global alignment. Cursor factories pair a match and child index with either main-sequence
 * symbols or only the main length. Position helpers turn a child's main start and end into global
 * alignment columns, or widen them by the unaligned prefix and suffix that lie between child
 * separators. areEqual compares two basic local alignments field by field, including their
 * gap-count runs.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

public class BasicLocalAlignmentTools {

	/**
	 * @param unalignedEnds	Unaligned ends of main sequences
	 */
	static public LocalCursor createLocalCursor(
			SymbolSource mainSymbols, ScatteredLocalAlignment match,
			int childIndex, UnalignedEnds unalignedEnds) {
		// Both local cursor factories pass Wrap.NO.
		return new LocalCursorImpl(
				mainSymbols.getSymbolIterator(), mainSymbols.getLength(), match,
				childIndex, unalignedEnds, Wrap.NO);
	}

	/**
	 * @param unalignedEnds	Unaligned ends of main sequences
	 */
	static public LocalCursor createLocalCursor(
			BulkByteIterator mainSymbols, int mainLength, ScatteredLocalAlignment match,
			int childIndex, UnalignedEnds unalignedEnds) {
		return new LocalCursorImpl(
				mainSymbols, mainLength, match, childIndex, unalignedEnds, Wrap.NO);
	}



	/**
	 * @param unalignedEnds	Unaligned ends of main sequences
	 */
	static public GlobalCursor createGlobalCursor(MatchList matchList,
			int matchIndex, int childIndex, UnalignedEnds unalignedEnds) {
		GlobalAlignment ga = matchList.getGlobalAlignment();
		// Null goes in place of a symbol iterator, and only the main length from the match list is
		// given.
		return new GlobalCursorImpl(null, matchList.getMainSequenceLength(), ga, matchList.getMatch(matchIndex), matchIndex, childIndex, unalignedEnds);
	}

	static public GlobalCursor createGlobalCursor(MatchList matchList, SymbolSource mainSymbols,
			int matchIndex, int childIndex, UnalignedEnds unalignedEnds) {
		GlobalAlignment ga = matchList.getGlobalAlignment();
		return new GlobalCursorImpl(mainSymbols.getSymbolIterator(), mainSymbols.getLength(), ga, matchList.getMatch(matchIndex), matchIndex, childIndex, unalignedEnds);
	}

	static public GlobalCursor createGlobalCursor(MatchList matchList,  GlobalAlignment globalAlignment, BulkByteIterator mainSymbols,
			int matchIndex, int childIndex, UnalignedEnds unalignedEnds) {
		// Uses the caller's global alignment instead of matchList's, while the main length and
		// match still come from matchList.
		return new GlobalCursorImpl(mainSymbols, matchList.getMainSequenceLength(), globalAlignment, matchList.getMatch(matchIndex), matchIndex, childIndex, unalignedEnds);
	}

	/**
	 * Returns the start position of the basic local alignment in global coordinates.
	 *
	 */
	static public int getGlobalStartPosition(GlobalAlignment ga, BasicLocalAlignment match ) {
		final int mainStart = match.getMainStartPosition();
		final int matchStartOffset = match.getMatchStartOffset();
		final int matchStartPosGlobal;
		// With a start offset of 0, the column comes from getAlignmentPositionMain with a last
		// argument of true. Otherwise the false variant is used plus offset minus one, so column
		// 40 with offset 3 gives 42.
		if(matchStartOffset == 0) { // Simple match case, first row contains a full match
			matchStartPosGlobal = ga.getAlignmentPositionMain(true, mainStart,true);
		} else { // partial row at start:
			matchStartPosGlobal = ga.getAlignmentPositionMain(true, mainStart,false) + matchStartOffset - 1;
		}
		return matchStartPosGlobal;
	}

    /**
     * Calculates the global end position of a basic local alignment.
     * The match must be part of the GlobalAlignment which is passed as an argument.
     */
	static public int getGlobalEndPosition(GlobalAlignment ga, BasicLocalAlignment match ) {
		// E.g. a main end at column 80 with end offset 2 gives 82.
		return ga.getAlignmentPositionMain(true, match.getMainEndPosition(),false) + match.getMatchEndOffset();
	}


	static public DoubleInt getMainCoverageWithUnalignedEnds(ScatteredLocalAlignment match, int childIndex) {
		return new DoubleInt(getMainStartWithPrefix(match, childIndex), getMainEndWithSuffix(match, childIndex));
	}

	static public DoubleInt getMainCoverageWithUnalignedEnds(ScatteredLocalAlignment match) {
		// With no children the result stays (MAX_VALUE, MIN_VALUE), an inverted range that any
		// real child replaces through min and max.
		DoubleInt result = new DoubleInt(Integer.MAX_VALUE,Integer.MIN_VALUE);
		int n = match.getChildLocalAlignmentCount();
		for(int i = 0; i < n; i++) {
			result.n1 = Math.min(result.n1, getMainStartWithPrefix(match, i));
			result.n2 = Math.max(result.n2, getMainEndWithSuffix(match, i));
		}
		return result;
	}


	static public int getMainStartWithPrefix(ScatteredLocalAlignment sla, int childIndex) {
		BasicLocalAlignment bla = sla.getChildLocalAlignment(childIndex);
		int mainStart = bla.getMainStartPosition();
		// The prefix is the match-sequence stretch between this child's separator and its match
		// start. E.g. main start 100, match start 30 and separator 20 give 90; the result is not
		// clamped and may go negative.
		int prefixLength = bla.getMatchStartPosition() - sla.getChildLocalAlignmentSeparator(childIndex);
		return mainStart - prefixLength;
	}

	static public int getMainStartWithPrefix(ScatteredLocalAlignment sla) {
		// Gives Integer.MAX_VALUE when there are no children.
		int result = Integer.MAX_VALUE;
		int n = sla.getChildLocalAlignmentCount();
		for(int i = 0; i < n; i++) {
			result = Math.min(result, getMainStartWithPrefix(sla, i));
		}
		return result;
	}


	static public int  getMainEndWithSuffix(ScatteredLocalAlignment sla, int childIndex) {
		BasicLocalAlignment bla = sla.getChildLocalAlignment(childIndex);
		int mainEnd = bla.getMainEndPosition();
		// Reads the separator at childIndex+1, so there must be one more separator than children.
		// E.g. main end 200, match end 250 and next separator 260 give 210.
		int suffixLength = sla.getChildLocalAlignmentSeparator(childIndex+1) - bla.getMatchEndPosition();
		return mainEnd + suffixLength;
	}

	static public int  getMainEndWithSuffix(ScatteredLocalAlignment sla) {
		// Gives Integer.MIN_VALUE when there are no children.
		int result = Integer.MIN_VALUE;
		int n = sla.getChildLocalAlignmentCount();
		for(int i = 0; i < n; i++) {
			result = Math.max(result, getMainEndWithSuffix(sla, i));
		}
		return result;
	}

	/** Returns true if the two BLAs should give rise to exactly the same alignment */
	static public boolean areEqual(BasicLocalAlignment bla1, BasicLocalAlignment bla2) {
		// The same object is equal at once. Otherwise every start, end and offset must match, and
		// both gap-count sequences must match element by element.
		if(bla1 == bla2)
			return true;
		return 
		   bla1.getMainStartPosition() == bla2.getMainStartPosition()
		&& bla1.getMainEndPosition() == bla2.getMainEndPosition()
		&& bla1.getMatchStartPosition() == bla2.getMatchStartPosition()
		&& bla1.getMatchStartOffset() == bla2.getMatchStartOffset()
		&& bla1.getMatchEndPosition() == bla2.getMatchEndPosition()
		&& bla1.getMatchEndOffset() == bla2.getMatchEndOffset()
		&& areEqual(bla1.getMatchAlternatingResidueGapCountIterator(), bla2.getMatchAlternatingResidueGapCountIterator()) 
		&& areEqual(bla1.getMainAlternatingResidueGapCountIterator(), bla2.getMainAlternatingResidueGapCountIterator());
	}

	private static boolean areEqual(IntegerIterator i1, IntegerIterator i2) {
		// Consumes both iterators. After the common prefix, the XOR test rejects unequal lengths,
		// so [2,3] against [2,3,1] is false.
		while(i1.hasNext() && i2.hasNext()) {
			if(i1.next() != i2.next())
				return false;
		}
		if(i1.hasNext() ^ i2.hasNext())
			return false;
		return true;
	}
}
