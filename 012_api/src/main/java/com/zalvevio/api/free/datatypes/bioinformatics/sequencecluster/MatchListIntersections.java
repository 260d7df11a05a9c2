/*
 * Builds cursors over the matches of a match list session's global alignment that fall within a
 * range of alignment columns, and over each match's child local alignments in that range. The
 * static factories choose the range and one of two walkers: one reports each match at most once,
 * the other can report a wrapped match twice, first as its tail and then as its head. The shared
 * base class holds the current match index, a cached match object and the current child index.
 * findMatch moves to the next match, findChildInCurrentMatch moves to the next child within it,
 * and the current* accessors read positions, symbols, coverage and cursors for that pair. Columns
 * at or past the alignment length stand for the wrapped part, so a range is shifted by the length
 * to test against that part.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.List;

public class MatchListIntersections {

	/**
	 * Covers columns 0 to the full alignment length, so the base constructor sets allMatches and
	 * every match in the intersecting bounds is accepted without a per-match test.
	 */
	public static MatchIntersection allMatches( MatchListSession matchListSession) {
		return new UnwrappedMatchIntersection(matchListSession, 0, matchListSession.globalAlignment.getLength(true));
	}
	
	public static MatchIntersection allMatchesWithTailsAndHeads( MatchListSession matchListSession) {
		return new TailsAndHeadsMatchIntersection(matchListSession, 0, matchListSession.globalAlignment.getLength(true));
	}
	
	public static MatchIntersection alignRange( MatchListSession matchListSession, int alignStart, int alignEnd) {
		return new UnwrappedMatchIntersection(matchListSession, alignStart, alignEnd);
	}
	
	public static MatchIntersection alignRangeWithTailsAndHeads( MatchListSession matchListSession, int alignStart, int alignEnd) {
		return new TailsAndHeadsMatchIntersection(matchListSession, alignStart, alignEnd);
	}
	
	/**
	 * The two main positions are converted to alignment columns with opposite boundary flags. min
	 * and max put the columns in order so the range handed on has start <= end even if the
	 * conversion returns them reversed.
	 */
	public static MatchIntersection mainRange( MatchListSession matchListSession, int mainStart, int mainEnd) {
		final int alignStart = matchListSession.globalAlignment.getAlignmentPositionMain(true, mainStart, true);
		final int alignEnd = matchListSession.globalAlignment.getAlignmentPositionMain(true, mainEnd, false);
		return new UnwrappedMatchIntersection(matchListSession, Math.min(alignStart, alignEnd), Math.max(alignStart, alignEnd));
	}
	
	public static MatchIntersection mainRangeWithTailsAndHeads( MatchListSession matchListSession, int mainStart, int mainEnd) {
		final int alignStart = matchListSession.globalAlignment.getAlignmentPositionMain(true, mainStart, true);
		final int alignEnd = matchListSession.globalAlignment.getAlignmentPositionMain(true, mainEnd, false);
		return new TailsAndHeadsMatchIntersection(matchListSession, Math.min(alignStart, alignEnd), Math.max(alignStart, alignEnd));
	}

	/**
	 * Subclasses supply findMatch, the child searches, the done checks and the wrap mode. Every
	 * current* accessor needs a successful findMatch (currentMatchIndex >= 0) first, and the child
	 * accessors also need a found child (currentChildIndex >= 0); otherwise they throw
	 * IllegalStateException.
	 */
	private static abstract class AbstractMatchIntersection implements MatchIntersection {
		final MatchList matchList;
		final List<ScatteredLocalAlignment> matches;

		final GlobalAlignment globalAlignment;
		final SymbolSource mainSymbols;
		
		final int alignStart;
		final int alignEnd;

		/**
		 * Total column count of the global alignment; the range is checked against it, and it is
		 * the offset that maps a column into the wrapped part.
		 */
		final int alignmentLength;
		
		/**
		 * True only when the range is exactly the whole alignment, which lets the unwrapped walker
		 * skip its intersection test.
		 */
		final boolean allMatches ;

		/**
		 * -1 means no current match and currentChildIndex -1 means no current child; the child
		 * searches start at currentChildIndex + 1, so -1 makes them start at child 0.
		 */
		int currentMatchIndex = -1;
		/**
		 * Lazily filled by currentMatch() and cleared by each findMatch call, so it never refers
		 * to a match other than currentMatchIndex.
		 */
		ScatteredLocalAlignment currentMatch = null;
		int currentChildIndex = -1; 

		AbstractMatchIntersection(MatchListSession matchListSession, int alignStart, int alignEnd) {
			this.globalAlignment = matchListSession.globalAlignment;
			
			this.alignmentLength = this.globalAlignment.getLength(true);
			
			// Validates alignStart and alignEnd against the alignment length before any field that
			// depends on them is set.
			ArrayTools.checkRangeArgs(alignmentLength, alignStart, alignEnd);
			
			this.matchList = matchListSession.matchList;
			
			this.matches = matchList.getMatches();
						
			this.mainSymbols = matchListSession.mainSequence;

			this.alignStart = alignStart;
			this.alignEnd = alignEnd;
			
			this.allMatches = alignStart == 0 && alignEnd == alignmentLength; 
		}
		@Override
		public final int alignStart() {
			return alignStart;
		}
		@Override
		public final int alignEnd() {
			return alignEnd;
		}
		@Override
		public final int alignLength() {
			return alignmentLength;
		}
		@Override
		public final int mainLength() {
			return matchList.getMainSequenceLength();
		}

		@Override
		public final boolean isCircular() {
			return matchList.isCircular();
		}

		/**
		 * First continues among the remaining children of the current match, if there is one, then
		 * advances match by match until a match yields a child. Returns false once findMatch runs
		 * out, which leaves currentMatchIndex at -1.
		 */
		@Override
		public final boolean findChild(UnalignedEnds ends) {
			if( 0 <= currentMatchIndex && findChildInCurrentMatch(ends)) {
				return true;
			}
			while(findMatch(ends)) {
				if(findChildInCurrentMatch(ends)) {
					return true;
				}
			}
			return false;
		}
		@Override
		public final boolean findCoveringChild(UnalignedEnds ends) {
			if( 0 <= currentMatchIndex && findCoveringChildInCurrentMatch(ends)) {
				return true;
			}
			while(findMatch(ends)) {
				if(findCoveringChildInCurrentMatch(ends)) {
					return true;
				}
			}
			return false;
		}
		@Override
		public final void rewindToCurrentMatch() {
			checkCurrentMatch();
			// Keeps the match but clears the child, so the next child search rescans the current
			// match from child 0.
			currentChildIndex = -1 ;
		}
		@Override
		public void moveToChildOfCurrentMatch(int childIndex) {
			checkCurrentMatch();
			// The index must lie in [0, child count of the current match).
			IndexOutOfBoundsExceptions.checkIndex(childIndex, childCount());
			currentChildIndex = childIndex ;
		}
		@Override
		public void rewind() {
			// Only the shared indexes are reset here; subclasses also reset their state machine
			// and bounds.
			currentChildIndex = -1 ;
			currentMatchIndex = -1 ;
			currentMatch = null ;
		}
		
		@Override
		public final SequenceLocator currentMatchLocator() {
			checkCurrentMatch();
			return IndexSequenceLocator.valueOf(currentMatchIndex);
		}
		@Override
		public final ScatteredLocalAlignment currentMatch() {
			checkCurrentMatch();
			if(currentMatch == null) {
				currentMatch = matches.get(currentMatchIndex);
			}
			return currentMatch;
		}
		@Override
		public final int currentMatchChildCount() {
			checkCurrentMatch();
			return childCount();
		}
		@Override
		public final BasicLocalAlignment currentChild() {
			checkCurrentChild();
			return currentMatch().getChildLocalAlignment(currentChildIndex);
		}

		
		@Override
		public final LocalCursor currentChildLocalCursor(UnalignedEnds ends) {
			checkCurrentChild();
			// Wrap.NO here, whatever wrap mode the walker reports for the match.
			return new LocalCursorImpl(getMainSymbolsIterator(), matchList.getMainSequenceLength(), currentMatch(), currentChildIndex, ends, Wrap.NO);
		}
		
		@Override
		public LocalCursor currentChildLocalCursorInWrapPart(UnalignedEnds ends) {
			// The cursor is limited to the part of the child that lies in the current wrap mode,
			// and null is returned when the child has no such part.
			checkCurrentChild();
			final Wrap currentMatchWrapMode = currentMatchWrapMode();
			switch(currentMatchWrapMode) {
			case HEAD:
				// With alignment length 100, a child starting at column 105 lies wholly in the
				// wrapped part, so it has no head portion and null is returned.
				if(alignmentLength <= this.currentChildAlignStart(ends)) {
					return null;
				}
				break ;
			case TAIL:
				// A child ending at column 100 or earlier never goes past the end of the
				// alignment, so it has no tail portion and null is returned.
				if(this.currentChildAlignEnd(ends) <= alignmentLength) {
					return null;
				}
				break;
			default:
				break;
			}
			return new LocalCursorImpl(getMainSymbolsIterator(), matchList.getMainSequenceLength(), currentMatch(), currentChildIndex, ends, currentMatchWrapMode);
		}

		/**
		 * One iterator created on first use and handed to every cursor this intersection builds;
		 * it stays null when the session has no main sequence.
		 */
		private BulkByteIterator mainSymbolsIterator ;
		private BulkByteIterator getMainSymbolsIterator() {
			if(mainSymbolsIterator == null && mainSymbols != null) {
				mainSymbolsIterator = mainSymbols.getSymbolIterator();
			}
			return mainSymbolsIterator;
		}
		@Override
		public final GlobalCursor currentChildGlobalCursor(UnalignedEnds ends) {
			checkCurrentChild();
			return new GlobalCursorImpl(getMainSymbolsIterator(), matchList.getMainSequenceLength(),
					globalAlignment, currentMatch(), currentMatchIndex, currentChildIndex, ends);
		}
		
		@Override
		public final int currentMatchAlignStart(UnalignedEnds ends) {
			checkCurrentMatch();
			return matchStart(ends);
		}
		@Override
		public final int currentMatchAlignEnd(UnalignedEnds ends) {
			checkCurrentMatch();
			return matchEnd(ends);
		}

		@Override
		public final int currentChildIndex() {
			checkCurrentMatch();
			return currentChildIndex;
		}
		@Override
		public final int currentChildAlignStart(UnalignedEnds ends) {
			checkCurrentChild();
			return childStart(ends);
		}
		@Override
		public final int currentChildAlignEnd(UnalignedEnds ends) {
			checkCurrentChild();
			return childEnd(ends);
		}
		
		@Override
		public final int currentChildSequencePos(UnalignedEnds ends, int alignPos) {
			checkCurrentChild();
			return childPosition(ends, alignPos);
		}
		@Override
		public final byte currentChildResidue(UnalignedEnds ends, int alignPos){
			checkCurrentChild();
			final byte symbol = childSymbol(ends, alignPos)  ;
			// Maps the child's symbol index to its DNA residue index.
			return AlphabetTools.getDnaAlphabet().getResidueIndex(symbol);
		}
		@Override
		public final byte currentChildSymbol(UnalignedEnds ends, int alignPos){
			checkCurrentChild();
			return childSymbol(ends, alignPos);
		}
		private int childCount() {
			return globalAlignment.getMatchChildCount(currentMatchIndex);
		}
		/**
		 * ends == INCLUDE asks the alignment for extents that include the unaligned ends; the same
		 * flag mapping is used by every helper below.
		 */
		private int childStart(UnalignedEnds ends) {
			return globalAlignment.getMatchStart(ends == UnalignedEnds.INCLUDE, currentMatchIndex, currentChildIndex);
		}
		private int childEnd(UnalignedEnds ends) {
			return globalAlignment.getMatchEnd(ends == UnalignedEnds.INCLUDE, currentMatchIndex, currentChildIndex);
		}
		final int matchStart(UnalignedEnds ends) {
			return globalAlignment.getMatchStart(ends == UnalignedEnds.INCLUDE, currentMatchIndex);
		}
		final int matchEnd(UnalignedEnds ends) {
			return globalAlignment.getMatchEnd(ends == UnalignedEnds.INCLUDE, currentMatchIndex);
		}
		
		
		private int childPosition(UnalignedEnds ends, int alignPos) {
			return globalAlignment.getMatchPosition( ends == UnalignedEnds.INCLUDE, currentMatchIndex, currentChildIndex,
					adjustForChild(ends, alignPos));
		}
		/**
		 * When a child wraps past the alignment end, a column before the child's start may refer
		 * to its wrapped part. With length 100 and a child spanning 90 to 110, column 5 is below
		 * 90 and 105 is below 110, so it becomes 105. Column 50 gives 150, which is not below 110,
		 * so it stays 50.
		 */
		private int adjustForChild(UnalignedEnds ends, int alignPos) {
			if(childWrapped(ends)) {
				final int childStart = childStart(ends);
				final int childEnd = childEnd(ends);
				
				if( alignPos < childStart && alignPos + alignmentLength < childEnd) {
					return alignPos + alignmentLength;
				}
			}
		
			return alignPos;
		}
		private byte childSymbol(UnalignedEnds ends, int alignPos) {
			final int childPos = childPosition(ends, alignPos);
			// A negative position from the alignment yields -1 instead of a symbol lookup.
			return childPos < 0? (byte) -1 : currentMatch().getBasicSequence().getSymbolIndexAt(childPos);
		}
		private boolean childWrapped(UnalignedEnds ends) {
			// A child is wrapped when its end column lies past the alignment length.
			return alignmentLength < childEnd(ends);
		}
		final boolean matchWrapped(UnalignedEnds ends) {
			return alignmentLength < matchEnd(ends);
		}

		/**
		 * With EXCLUDE the range is the child's own aligned main interval. With INCLUDE it is
		 * widened by the match-sequence stretch between the previous separator and the child
		 * start, and between the child end and the next separator. For example, separator 10,
		 * child match start 14 and main start 50 give a prefix of 4 and a widened start of 46.
		 */
		private CircularRange childMainRange(UnalignedEnds ends, int childIndex) {
			final ScatteredLocalAlignment match = currentMatch();
			final BasicLocalAlignment child = match.getChildLocalAlignment(childIndex) ;
			if(ends == UnalignedEnds.EXCLUDE) {
				return CircularRange.fromInterval(child.getMainStartPosition(), child.getMainEndPosition(), matchList.getMainSequenceLength());
			}
			final int prefixLength = child.getMatchStartPosition() - match.getChildLocalAlignmentSeparator(childIndex) ;
			final int suffixLength = match.getChildLocalAlignmentSeparator(childIndex+ 1) - child.getMatchEndPosition() ;
			return CircularRange.fromInterval(child.getMainStartPosition() - prefixLength, child.getMainEndPosition() + suffixLength, matchList.getMainSequenceLength());
			
		}

		@Override
		public final boolean currentMatchIsWrapped(UnalignedEnds ends) {
			checkCurrentMatch();
			return matchWrapped(ends);
		}
		/**
		 * With INCLUDE, the match's main interval is widened to the smallest start and largest end
		 * among its children's widened ranges before it is wrapped on the main sequence length.
		 */
		@Override
		public final CircularRange currentMatchMainCoverage(UnalignedEnds ends) {
			final ScatteredLocalAlignment match = currentMatch();
			final int n = matchList.getMainSequenceLength() ;
			
			int start = match.getMainStartPosition();
			int end = match.getMainEndPosition();
			if(ends == UnalignedEnds.INCLUDE) {
				for(int child = 0, childCount = match.getChildLocalAlignmentCount(); child < childCount; ++ child) {
					final CircularRange childRange = childMainRange(ends, child);
					start = Math.min(start, childRange.start());
					end = Math.max(end, childRange.end());
				}
			}
			return CircularRange.fromInterval(start, end, n);
		}
		@Override
		public final CircularRange currentMatchAlignCoverage(UnalignedEnds ends) {
			return CircularRange.fromInterval(currentMatchAlignStart(ends), currentMatchAlignEnd(ends), alignmentLength);
		}
		@Override
		public final boolean currentChildIsWrapped(UnalignedEnds ends) {
			checkCurrentChild();
			return childWrapped(ends); 
		}
		@Override
		public final CircularRange currentChildMainCoverage(UnalignedEnds ends) {
			checkCurrentChild();
			return childMainRange(ends, currentChildIndex);
		}
		@Override
		public final CircularRange currentChildAlignCoverage(UnalignedEnds ends) {
			checkCurrentChild();
			return CircularRange.fromInterval(childStart(ends), childEnd(ends), alignmentLength);
		}
		final void checkCurrentMatch() {
			if(currentMatchIndex < 0) {
				throw new IllegalStateException("No intersecting match found");
			}
		}
		final void checkCurrentChild() {
			if(currentChildIndex < 0) {
				throw new IllegalStateException("No intersecting child found");
			}
		}
	}

	/**
	 * Walks in two passes. In TAIL it visits the wrapped matches and reports the part that runs
	 * past the alignment end, shifted back to the start. In NO_OR_HEAD it visits the matches
	 * intersecting the range directly. A wrapped match can therefore be reported in both passes,
	 * and currentMatchWrapMode tells which pass is current.
	 */
	private final static class TailsAndHeadsMatchIntersection extends AbstractMatchIntersection {

		private enum State {
			NOT_STARTED,
			TAIL, 
			NO_OR_HEAD, 
			DONE,
		}
		private State state = State.NOT_STARTED;
		private DoubleInt currentBounds = null ;
		
		TailsAndHeadsMatchIntersection(MatchListSession matchListSession, int alignStart, int alignEnd) {
			super(matchListSession, alignStart, alignEnd);
		}
		@Override
		public final boolean findChildInCurrentMatch(UnalignedEnds ends) {
			checkCurrentMatch();
			switch(state) {
			case TAIL:
				// In the tail pass the range is shifted up by the alignment length, so only
				// children lying in the wrapped columns are found.
				currentChildIndex = globalAlignment.findIntersectingChild(ends == UnalignedEnds.INCLUDE, 
						currentMatchIndex, 
						this.alignStart + this.alignmentLength, this.alignEnd + this.alignmentLength, 
						currentChildIndex + 1);
				break ;
				
			case NO_OR_HEAD:
				currentChildIndex = globalAlignment.findIntersectingChild(ends == UnalignedEnds.INCLUDE, 
						currentMatchIndex, 
						this.alignStart, this.alignEnd, 
						currentChildIndex + 1);
				break ;
			default:
				// Child searches are only reached with a current match, which exists only in TAIL
				// or NO_OR_HEAD.
				throw new AssertionError();
			}
			return 0 <= currentChildIndex;		
		}
		
		@Override
		public final boolean findCoveringChildInCurrentMatch(UnalignedEnds ends) {
			checkCurrentMatch();
			switch(state) {
			case TAIL:
				currentChildIndex = globalAlignment.findCoveringChild(ends == UnalignedEnds.INCLUDE, 
						currentMatchIndex, 
						this.alignStart + this.alignmentLength, this.alignEnd + this.alignmentLength, 
						currentChildIndex + 1);
				break ;
				
			case NO_OR_HEAD:
				currentChildIndex = globalAlignment.findCoveringChild(ends == UnalignedEnds.INCLUDE, 
						currentMatchIndex, 
						this.alignStart, this.alignEnd, 
						currentChildIndex + 1);
				break ;
			default:
				throw new AssertionError();
			}
			return 0 <= currentChildIndex;		
		}
		
		@Override
		public boolean findMatch(UnalignedEnds ends) {
			currentMatch = null;
			currentChildIndex = -1 ;
			// Moves one past the last reported match. The NO_OR_HEAD transition below overwrites
			// this with the new bounds' first index.
			++ currentMatchIndex ;
			
			switch(state) {
			// Bounds are the wrapped matches. With length 100 and alignStart 20, a match ending at
			// column 130 has its tail reach column 30 after shifting back, which is past 20, so it
			// is reported. One ending at 115 reaches only 15 and is skipped.
			case TAIL	:
				while(currentMatchIndex <= currentBounds.n2) {
					if(alignStart < matchEnd(ends) - alignmentLength) {
						return true;
					}
					++ currentMatchIndex ;
				}
				// Tails are exhausted: switch to the matches intersecting the unshifted range and
				// fall through to scan them from their first index.
				currentBounds = globalAlignment.getIntersectingMatches(true, alignStart, alignEnd);
				currentMatchIndex = currentBounds.n1 ;
				state = State.NO_OR_HEAD ;
			case NO_OR_HEAD:
				while(currentMatchIndex <= currentBounds.n2) {
					final int matchStart = matchStart(ends);
					final int matchEnd = matchEnd(ends);
					if(matchStart < alignEnd &&  alignStart < matchEnd) {
						return true ;
					}
					++ currentMatchIndex ;
				}
				// Falls through to DONE, so exhaustion and later calls both clear the index and
				// return false.
				state = State.DONE ;
			case DONE:
				currentMatchIndex = -1 ;
				currentBounds = null ;
				break;
			case NOT_STARTED:
				// If no match wraps far enough to reach alignStart, the tail pass is skipped.
				// Starting one below n1 and recursing lets the recursive call's increment land
				// exactly on n1.
				final int wrapLength = globalAlignment.getWrapLength(ends == UnalignedEnds.INCLUDE);
				if(wrapLength <= alignStart) {
					currentBounds = globalAlignment.getIntersectingMatches(true, alignStart, alignEnd);
					state = State.NO_OR_HEAD ;
				} else {
					currentBounds = globalAlignment.getWrappedMatches(true);
					state = State.TAIL ;
				}
				currentMatchIndex = currentBounds.n1 - 1 ;
				return findMatch(ends);
			
			}
			return false;
		}
		
		//caching variables
		private int cachedMainPos = -1 ;
		/**
		 * Caches the last position queried and the last index of the matches intersecting its
		 * column. The main-position and align-position checks share the cache, and a position that
		 * is not cached triggers a recomputation.
		 */
		private int cachedAlignPos = -1 ;
		private int cachedBound = -1;
		
		@Override
		public boolean isDoneWithMainPos(int mainPos) {
			// During the tail pass currentMatchIndex refers to the wrapped-match bounds, not to
			// the intersecting order, so no position is reported done.
			if(state == State.NOT_STARTED || state == State.TAIL) {
				return false ;
			}
			if(state == State.DONE) {
				return true;
			}
			if(mainPos != cachedMainPos) {
				final int alignPos = globalAlignment.getAlignmentPositionMain(true, mainPos, true);
				// Looks up the matches intersecting the single column at alignPos, with the end
				// capped at the alignment length. The position is done once the walk has passed
				// the last of them.
				final DoubleInt bounds = globalAlignment.getIntersectingMatches(true, alignPos, Math.min(alignPos + 1, alignmentLength));
				cachedMainPos = mainPos ;
				cachedAlignPos = alignPos;
				cachedBound = bounds.n2 ;
			}
			return cachedBound < currentMatchIndex;
		}
		@Override
		public boolean isDoneWithAlignPos(int alignPos) {
			if(state == State.NOT_STARTED || state == State.TAIL) {
				return false ;
			}
			if(state == State.DONE) {
				return true;
			}
			if(alignPos != cachedAlignPos) {
				final DoubleInt bounds = globalAlignment.getIntersectingMatches(true, alignPos, Math.min(alignPos + 1, alignmentLength));
				// The bound now comes from an alignment column, so the main-position key is
				// invalidated to keep it from matching a stale entry.
				cachedMainPos = -1;
				cachedAlignPos = alignPos;
				cachedBound = bounds.n2 ;
			}
			return cachedBound < currentMatchIndex;
		}
		@Override
		public boolean isDone() {
			return state == State.DONE;
		}
		@Override
		public double progress() {
			switch(state) {
			case NOT_STARTED:
				return 0.0;
			case DONE:
				return 1.0 ;
			case TAIL:
				return 0.0 ;
			case NO_OR_HEAD:
				// Fraction of the intersecting bounds already passed. For example, n1 10, n2 19
				// and index 15 give 5 / 10 = 0.5. The tail pass reports 0.
				return (currentMatchIndex - currentBounds.n1) / (double)(currentBounds.n2 - currentBounds.n1 + 1);
			}
			return 0.0 ;
		}
		@Override
		public void rewind() {
			super.rewind() ;
			state = State.NOT_STARTED;
			currentBounds = null ;
		}
		@Override
		public Wrap currentMatchWrapMode() {
			checkCurrentMatch() ;
			if(state == State.TAIL) {
				return Wrap.TAIL ;
			}
			if(matchWrapped(UnalignedEnds.INCLUDE)) {
				return Wrap.HEAD ;
			}
			return Wrap.NO ;
		}
	}
	/**
	 * Reports each match at most once. It scans the matches intersecting the range, accepting
	 * those that meet it directly or, on a circular alignment, through their wrapped part. It then
	 * scans the wrapped matches not yet passed, accepting those whose wrapped part meets the
	 * range. The wrap mode is always NO.
	 */
	private final static class UnwrappedMatchIntersection extends AbstractMatchIntersection {
		
		private enum State {
			NOT_STARTED,
			NORMAL, 
			WRAPPED, 
			DONE,
		}
		private State state = State.NOT_STARTED;
		private DoubleInt currentBounds = null ;

		private UnwrappedMatchIntersection(MatchListSession matchListSession, int alignStart, int alignEnd) {
			super(matchListSession, alignStart, alignEnd);
		}

		@Override
		public boolean findChildInCurrentMatch(UnalignedEnds ends) {
			checkCurrentMatch();
			// The next child from currentChildIndex + 1 that meets the range directly; on a
			// circular alignment the shifted range is searched too.
			final int intersectingNormalChild = globalAlignment.findIntersectingChild(ends == UnalignedEnds.INCLUDE, 
					currentMatchIndex, 
					alignStart, alignEnd, 
					currentChildIndex + 1);
			final int intersectingWrappedChild;
			if(matchList.isCircular()) {
				intersectingWrappedChild = globalAlignment.findIntersectingChild(ends == UnalignedEnds.INCLUDE, 
						currentMatchIndex, 
						alignStart + alignmentLength, alignEnd + alignmentLength, 
						currentChildIndex + 1) ;
			} else {
				intersectingWrappedChild = -1;
			}
			// If both searches find a child, the lower index comes first so children stay in
			// order; otherwise max picks the one found, or -1 when neither is. For example, 4 and
			// -1 give 4, and 4 and 2 give 2.
			if(0 <= intersectingNormalChild && 0 <= intersectingWrappedChild) {
				currentChildIndex = Math.min(intersectingNormalChild, intersectingWrappedChild);
			} else {
				currentChildIndex = Math.max(intersectingNormalChild, intersectingWrappedChild);
			}
			
			return 0 <= currentChildIndex ;
		}

		@Override
		public boolean findCoveringChildInCurrentMatch(UnalignedEnds ends) {
			checkCurrentMatch();
			final int coveringNormalChild = globalAlignment.findCoveringChild(ends == UnalignedEnds.INCLUDE, 
					currentMatchIndex, 
					alignStart, alignEnd, 
					currentChildIndex + 1);
			final int coveringWrappedChild;
			if(matchList.isCircular()) {
				coveringWrappedChild = globalAlignment.findCoveringChild(ends == UnalignedEnds.INCLUDE, 
						currentMatchIndex, 
						alignStart + alignmentLength, alignEnd + alignmentLength, 
						currentChildIndex + 1) ;
			} else {
				coveringWrappedChild = -1;
			}
			if(0 <= coveringNormalChild && 0 <= coveringWrappedChild) {
				currentChildIndex = Math.min(coveringNormalChild, coveringWrappedChild);
			} else {
				currentChildIndex = Math.max(coveringNormalChild, coveringWrappedChild);
			}
			
			return 0 <= currentChildIndex ;
		}

		@Override
		public boolean findMatch(UnalignedEnds ends) {
			currentMatch = null;
			currentChildIndex = -1 ;
			++ currentMatchIndex ;
			switch(state) {
			case NOT_STARTED:
				// The increment above is discarded here; the scan starts at the first intersecting
				// match.
				currentBounds = globalAlignment.getIntersectingMatches(ends == UnalignedEnds.INCLUDE, alignStart, alignEnd);
				currentMatchIndex = currentBounds.n1 ;
				state = State.NORMAL ;
			case NORMAL:
				while(currentMatchIndex <= currentBounds.n2) {
					if(this.allMatches || 
							globalAlignment.isIntersecting(ends == UnalignedEnds.INCLUDE, currentMatchIndex, alignStart, alignEnd)) {
						return true ;
					}
					// The wrapped test only applies when some match wraps past alignStart, and it
					// catches matches that meet the range only through their wrapped part.
					if(matchList.isCircular() && 
							alignStart < globalAlignment.getWrapLength(ends == UnalignedEnds.INCLUDE) && 
							globalAlignment.isIntersecting(ends == UnalignedEnds.INCLUDE, currentMatchIndex, alignStart + alignmentLength, alignEnd + alignmentLength) ) {
						return true;
					}

					++ currentMatchIndex ;
				}
				if( matchList.isCircular() &&  
						alignStart < globalAlignment.getWrapLength(ends == UnalignedEnds.INCLUDE) ) {
					currentBounds = globalAlignment.getWrappedMatches(ends == UnalignedEnds.INCLUDE);
					// The scan resumes at the current index when that is higher than n1, so
					// matches already passed in the normal scan are not reported again. On a
					// linear alignment the bounds stay unchanged and the index is already past n2,
					// so the wrapped loop ends at once.
					currentMatchIndex = Math.max(currentMatchIndex, currentBounds.n1) ;
				}
				state = State.WRAPPED ;
			case WRAPPED:
				while(currentMatchIndex <= currentBounds.n2) {
					if(globalAlignment.isIntersecting(ends == UnalignedEnds.INCLUDE, currentMatchIndex, alignStart + alignmentLength, alignEnd + alignmentLength) ){
						return true;
					}
					++ currentMatchIndex ;
				}
				state = State.DONE ;
				break ;
				
			}
			// Exhaustion and any later call both clear the index and bounds and return false.
			currentMatchIndex = -1 ;
			currentBounds = null ;
			return false ;
		}
		//caching variables
		private int cachedMainPos = -1 ;
		/**
		 * Caches the last position queried and the last index of the matches intersecting its
		 * column. The main-position and align-position checks share the cache, and a position that
		 * is not cached triggers a recomputation.
		 */
		private int cachedAlignPos = -1 ;
		private int cachedBound = -1;
		
		@Override
		public boolean isDoneWithMainPos(int mainPos) {
			
			if(state == State.NOT_STARTED) {
				return false ;
			}
			if(state == State.DONE) {
				return true;
			}
			if(mainPos != cachedMainPos) {
				final int alignPos = globalAlignment.getAlignmentPositionMain(true, mainPos, true);
				// The position is done once the walk has passed the last match intersecting its
				// single column, with the column end capped at the alignment length.
				final DoubleInt bounds = globalAlignment.getIntersectingMatches(true, alignPos, Math.min(alignPos + 1, alignmentLength));
				cachedMainPos = mainPos ;
				cachedAlignPos = alignPos;
				cachedBound = bounds.n2 ;
			}
			return cachedBound < currentMatchIndex;
		}
		@Override
		public boolean isDoneWithAlignPos(int alignPos) {
			if(state == State.NOT_STARTED) {
				return false ;
			}
			if(state == State.DONE) {
				return true;
			}
			if(alignPos != cachedAlignPos) {
				final DoubleInt bounds = globalAlignment.getIntersectingMatches(true, alignPos, Math.min(alignPos + 1, alignmentLength));
				// The cached bound now comes from an alignment column, so the main-position key is
				// dropped.
				cachedMainPos = -1;
				cachedAlignPos = alignPos;
				cachedBound = bounds.n2 ;
			}
			return cachedBound < currentMatchIndex;
		}
		@Override
		public boolean isDone() {
			return state == State.DONE;
		}
		@Override
		public double progress() {
			switch(state) {
			case NOT_STARTED:
				return 0.0;
			case DONE:
				return 1.0 ;
			case WRAPPED:
				// The wrapped scan is not tracked and reports as complete.
				return 1.0;
			case NORMAL:
				// Fraction of the intersecting bounds already scanned. For example, n1 0, n2 3 and
				// index 2 give 2 / 4 = 0.5.
				return (currentMatchIndex - currentBounds.n1) / (double)(currentBounds.n2 - currentBounds.n1 + 1);
			}
			return 0.0 ;
		}
		@Override
		public void rewind() {
			super.rewind() ;
			state = State.NOT_STARTED;
			currentBounds = null ;
		}
		@Override
		public Wrap currentMatchWrapMode() {
			return Wrap.NO ;
		}
	}

}
