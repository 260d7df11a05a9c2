/*
 * Computes a banded dynamic-programming alignment between a main symbol array and a match symbol
 * array, scoring +1 for identical symbols, -1 for a mismatch and a gap penalty chosen by the
 * PairwiseAlignmentType. The static align entry builds a one-shot instance, fills the score table
 * only inside the diagonal band, and records every cell that ties for the best score among cells
 * where the type allows the alignment to end. Each recorded cell is then backtracked recursively,
 * following any predecessor whose score reproduces the cell and keeping the path with the fewest
 * errors. The chosen path becomes a PairwiseAlignmentWithMotifPos holding residue flags and, when
 * a main motif position is given, that position converted to match coordinates.
 */
package com.zalvevio.genomics.base.immune.clonotype.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.genomics.base.immune.alignment.AlignmentWithScore;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;
import com.zalvevio.genomics.base.immune.Cdr3ExtractionTools;
import com.zalvevio.genomics.base.immune.clonotype.Match;

import java.util.OptionalInt;

import org.eclipse.collections.api.list.primitive.MutableBooleanList;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.impl.factory.primitive.BooleanLists;
import org.eclipse.collections.impl.factory.primitive.IntLists;

/**
 * Each instance owns one score table and serves a single alignment; the private constructor means
 * callers go through the static align, which builds and drops an instance per call.
 */
public class BandedPairwiseAlignment {
	private static final SequenceClusterFactory SEQ_CLUSTER_FACTORY = FactoryManagerImpl.getInstance().getSequenceClusterFactory();
	static final int MATCH_SCORE = 1;
	static final int MISMATCH_SCORE = -1;
	/**
	 * Default gap penalty for every type except LOCAL_GAP_SAME_AS_MISMATCH, so one gap costs three
	 * times as much as one mismatch.
	 */
	static final int GAP_SCORE = -3;
	private final Match.MatchType matchType;
	/**
	 * Offset of the match array within its sequence; the final range check expects the reported
	 * start and end to lie between matchStart and matchStart + matchSymbols.length inclusive.
	 */
	private final int matchStart;
	private final byte[] matchSymbols;
	private final byte[] mainSymbols;
	/**
	 * The lowest diagonal of the band
	 */
	private final int lowerDiag;
	/**
	 * The highest diagonal of the band
	 */
	private final int upperDiag;
	/**
	 * Error-rate ceiling (errors divided by aligned main residues) that a longer candidate must
	 * meet to replace a shorter one with no more errors; see rightIsBest.
	 */
	private final double maxErrorRate;
	/**
	 * Motif position in the main sequence, converted to a match position only when present.
	 */
	private final OptionalInt motifMainPos;
	private final PairwiseAlignmentType type;
	private final int gapScore;
	
	/**
	 * scores in the dynamic programming table. Index 0 is the main
	 * sequence, index 1 is the match sequence.
	 */
	private final int[][] scores;
	
	/**
	 * Throws IllegalArgumentException when lowerDiag > upperDiag and may return null, for example
	 * when no band cell is a permitted end or the chosen path aligns no residues.
	 */
	public static PairwiseAlignmentWithMotifPos align(int matchStart, byte[] matchSymbols, byte[] mainSymbols, Match.MatchType matchType, int lowerDiag, int upperDiag, double maxErrorRate, OptionalInt motifMainPos, PairwiseAlignmentType type) {
		BandedPairwiseAlignment bandedPairwiseAlignment = new BandedPairwiseAlignment(matchStart, matchSymbols, mainSymbols, matchType, lowerDiag, upperDiag, maxErrorRate, motifMainPos, type);
		return bandedPairwiseAlignment.align();
	}
	
	private BandedPairwiseAlignment(int matchStart, byte[] matchSymbols, byte[] mainSymbols, Match.MatchType matchType, int lowerDiag, int upperDiag, double maxErrorRate, OptionalInt motifMainPos, PairwiseAlignmentType type) {
		// Diagonals are measured as match index minus main index, so the band is every cell with
		// lowerDiag <= j - i <= upperDiag.
		if (lowerDiag > upperDiag) {
			throw new IllegalArgumentException(String.format("Lower Diagonal (%d) > Upper Diagonal (%d)", lowerDiag, upperDiag));
		}
		this.matchStart = matchStart;
		this.matchSymbols = matchSymbols;
		this.mainSymbols = mainSymbols;
		this.matchType = matchType;
		this.lowerDiag = lowerDiag;
		this.upperDiag = upperDiag;
		this.maxErrorRate = maxErrorRate;
		this.motifMainPos = motifMainPos;
		this.type = type;
		this.gapScore = type.getGapScore();
		// Java zero-fills the table; row 0 and column 0 are never written and act as the
		// zero-score start boundary, and cells outside the band also stay 0.
		this.scores = new int[mainSymbols.length + 1][matchSymbols.length + 1];
	}
	
	private PairwiseAlignmentWithMotifPos align() {
		// MIN_VALUE guarantees the first permitted end cell becomes the current best.
		int endScore = Integer.MIN_VALUE;
		// Parallel lists: position k in both lists names one end cell tying for endScore.
		MutableIntList endMainIndex = IntLists.mutable.empty();
		MutableIntList endMatchIndex = IntLists.mutable.empty();
		for (int i = 1; i <= mainSymbols.length; i++) {
			byte mainSymbol = mainSymbols[i - 1];
			// The loop bounds keep j inside the band and the match array; for example lowerDiag =
			// -2, upperDiag = 1, i = 5 visits j = 3 to 6 when the match array is long enough.
			for (int j = Math.max(1, i + lowerDiag); j <= i + upperDiag && j <= matchSymbols.length; j++) {
				byte matchSymbol = matchSymbols[j - 1];
				// The diagonal predecessor lies on the same diagonal, so it is always a filled
				// band cell or a boundary zero.
				int match = scores[i - 1][j - 1] + (matchSymbol == mainSymbol ? MATCH_SCORE : MISMATCH_SCORE);
				int deletion = scores[i - 1][j] + gapScore;
				int insertion = scores[i][j - 1] + gapScore;
				scores[i][j] = match;
				// Deletion consumes a main symbol only; strict > lets the diagonal step win ties,
				// and the guard stops reads from an unfilled cell outside the band.
				if (canDoDeletion(i, j) && deletion > scores[i][j]) {
					scores[i][j] = deletion;
				}
				// Insertion consumes a match symbol only, guarded the same way against the lower
				// band edge.
				if (canDoInsertion(i, j) && insertion > scores[i][j]) {
					scores[i][j] = insertion;
				}
				boolean canLeaveLeftUnaligned = type.canLeaveLeftUnaligned(i, mainSymbols.length, j, matchSymbols.length);
				// Where the type lets the alignment start freely, negative scores reset to 0 so a
				// new local alignment can begin here.
				if (canLeaveLeftUnaligned && scores[i][j] < 0) {
					scores[i][j] = 0;
				}
				boolean canLeaveRightUnaligned = type.canLeaveRightUnaligned(i, mainSymbols.length, j, matchSymbols.length);
				// Using <= collects tied cells, so several end points may be backtracked later.
				if (canLeaveRightUnaligned && endScore <= scores[i][j]) {
					if (endScore < scores[i][j]) {
						endScore = scores[i][j];
						// A strictly higher score discards all earlier ties before this cell is
						// recorded.
						endMainIndex = IntLists.mutable.empty();
						endMatchIndex = IntLists.mutable.empty();
					}
					endMatchIndex.add(j);
					endMainIndex.add(i);
				}
			}
		}
		
		PairwiseAlignmentWithMotifPos bestAlignment = null;
		// Cells were recorded row by row, so among candidates rightIsBest cannot separate, the one
		// with the smallest main index, then match index, is kept.
		for (int k = 0; k < endMainIndex.size(); k++) {
			PairwiseAlignmentWithMotifPos alignment = backtrack(endMainIndex.get(k), endMatchIndex.get(k));
			if (rightIsBest(bestAlignment, alignment)) {
				bestAlignment = alignment;
			}
		}
		if (bestAlignment == null) {
			return null;
		}
		AlignmentWithScore alignment = bestAlignment.getAlignmentWithScore();
		if (alignment.getBasicLocalAlignment() == null) {
			return bestAlignment;
		}
		int start = alignment.getStart();
		int end = alignment.getEnd();
		// start and end come from the AlignmentWithScore built with matchStart, so both must fall
		// within the match array's offset range; anything else means the table and backtrack
		// disagree.
		if (!inRange(start, matchStart, matchStart + matchSymbols.length)) {
			throw new IllegalStateException("start " + start + " is outside match range");
		}
		if (!inRange(end, matchStart, matchStart + matchSymbols.length)) {
			throw new IllegalStateException("end " + end + " is outside match range");
		}
		return bestAlignment;
	}
	
	private static boolean inRange(int i, int min, int max) {
		return i >= min && i <= max; 
	}
	
	private boolean canDoDeletion(int mainIndex, int matchIndex) {
		// True when the predecessor (mainIndex - 1, matchIndex) lies in the band: its diagonal
		// matchIndex - mainIndex + 1 must not exceed upperDiag; with upperDiag 1, mainIndex 3 and
		// matchIndex 4 this gives 5 <= 4, false.
		return matchIndex + 1 <= mainIndex + upperDiag;
	}
	
	private boolean canDoInsertion(int mainIndex, int matchIndex) {
		// True when the predecessor (mainIndex, matchIndex - 1) lies in the band, i.e. its
		// diagonal is at least lowerDiag.
		return matchIndex - 1 >= mainIndex + lowerDiag;
	}
	
	static double getErrorRate(int error, int length) {
		return (double)error / length;
	}
	
	/**
	 * A longer right candidate wins with strictly fewer errors, or otherwise if its own error rate
	 * is within maxErrorRate; with maxErrorRate 0.15, left 1 error over 10 and right 2 errors over
	 * 20, the rate 0.1 passes and right wins, while 4 errors over 20 (0.2) keeps left. An equal or
	 * shorter right needs strictly fewer errors.
	 */
	private boolean rightIsBest(int leftError, int leftLength, int rightError, int rightLength) {
		// Only allow a longer sequence to be compared if its errorPercentage is
		// not too bad
		if (rightLength > leftLength) {
			if (leftError > rightError) {
				return true;
			}
			double errorRateRight = getErrorRate(rightError, rightLength);
			return errorRateRight <= maxErrorRate;
		}
		return leftError > rightError;
	}
	
	private boolean rightIsBest(PairwiseAlignmentWithMotifPos left, PairwiseAlignmentWithMotifPos right) {
		// Lengths are aligned main residue counts; a null left means no candidate yet, so the
		// right one is taken.
		return left == null ? true : rightIsBest(left.getErrors(), left.getMainLength(), right.getErrors(), right.getMainLength());
	}
	
	private boolean rightIsBest(BacktrackResult left, BacktrackResult right) {
		// Passing equal lengths compares error counts only, so a later branch replaces an earlier
		// one just with strictly fewer errors; ties keep the order diagonal, deletion, insertion.
		return left == null ? true : rightIsBest(left.errors, 1, right.errors, 1);
	}
	
	private PairwiseAlignmentWithMotifPos backtrack(int maxMainIndex, int maxMatchIndex) {
		// The search starts with zero errors, and the end cell's table score becomes the reported
		// score.
		BacktrackResult backtrack = backtrack(0, maxMainIndex, maxMatchIndex);
		return backtrack.toBandedPairwiseAlignmentResult(scores[maxMainIndex][maxMatchIndex], matchStart, matchType);
	}
	
	/**
	 * Returns the fewest-error path from this cell back to its start, counting one error per
	 * mismatch and one per gap step; every predecessor that reproduces the stored score is
	 * explored.
	 */
	private BacktrackResult backtrack(int errors, int mainIndex, int matchIndex) {
		boolean canLeaveLeftUnaligned = type.canLeaveLeftUnaligned(mainIndex, mainSymbols.length, matchIndex, matchSymbols.length);
		int score = scores[mainIndex][matchIndex];
		// The origin ends every path that reaches it.
		if (mainIndex == 0 && matchIndex == 0) {
			return new BacktrackResult(mainIndex, matchIndex, errors);
		}
		// A zero score where a free start is allowed marks the beginning of a local alignment; for
		// OVERLAP_LEFT this happens only on row 0 or column 0.
		if (score == 0 && canLeaveLeftUnaligned) {
			return new BacktrackResult(mainIndex, matchIndex, errors);
		}
		int updatedMainIndex = -1;
		int updatedMatchIndex = -1;
		BacktrackResult best = null;
		if (mainIndex > 0 && matchIndex > 0) {
			boolean symbolsMatch = matchSymbols[matchIndex - 1] == mainSymbols[mainIndex - 1];
			// Recomputing each transition shows which steps could have produced the stored score.
			int matchMismatch = scores[mainIndex - 1][matchIndex - 1] + (symbolsMatch ? MATCH_SCORE : MISMATCH_SCORE);
			boolean isMatchMismatch =  score == matchMismatch;
			if (isMatchMismatch) {
				updatedMainIndex = mainIndex - 1;
				updatedMatchIndex = matchIndex - 1;
				best = backtrack(errors + (symbolsMatch ? 0 : 1), updatedMainIndex, updatedMatchIndex);
			}
		}
		if (mainIndex > 0) {
			int deletion = scores[mainIndex - 1][matchIndex] + gapScore;
			boolean isDeletion = canDoDeletion(mainIndex, matchIndex) && score == deletion;
			if (isDeletion) {
				int thisMainIndex = mainIndex - 1;
				int thisMatchIndex = matchIndex;
				// A gap step adds one error, the same as a mismatch, although its score penalty
				// differs.
				BacktrackResult withDeletion = backtrack(errors + 1, thisMainIndex, thisMatchIndex);
				if (best == null || rightIsBest(best, withDeletion)) {
					best = withDeletion;
					updatedMainIndex = thisMainIndex;
					updatedMatchIndex = thisMatchIndex;
				}
			}
		}
		if (matchIndex > 0) {
			int insertion = scores[mainIndex][matchIndex - 1] + gapScore;
			boolean isInsertion = canDoInsertion(mainIndex, matchIndex) && score == insertion;
			if (isInsertion) {
				int thisMainIndex = mainIndex;
				int thisMatchIndex = matchIndex - 1;
				BacktrackResult withInsertion = backtrack(errors + 1, thisMainIndex, thisMatchIndex);
				if (best == null || rightIsBest(best, withInsertion)) {
					best = withInsertion;
					updatedMainIndex = thisMainIndex;
					updatedMatchIndex = thisMatchIndex;
				}
			}
		}
		if (best == null) {
			// Reached only if no predecessor reproduces the stored score, which the fill step is
			// meant to rule out.
			throw new IllegalStateException("Programming error: could not perform backtracking in " + getClass().getSimpleName());
		}
		// Comparing with the chosen predecessor gives the column kind: diagonal consumes both
		// symbols, deletion only main, insertion only match; flags are appended after the
		// recursion returns, so they run from the alignment start forward.
		boolean mainResidue = updatedMainIndex != mainIndex;
		boolean matchResidue = updatedMatchIndex != matchIndex;
		return new BacktrackResult(best, mainResidue, matchResidue);
	}
	
	/**
	 * mainIndex and matchIndex hold the cell where the path began, which is also the count of
	 * symbols left unaligned before it in each array.
	 */
	private class BacktrackResult {
		private final int mainIndex;
		private final MutableBooleanList mainResidues;
		private final int matchIndex;
		private final MutableBooleanList matchResidues;
		private final int errors;
		private BacktrackResult(int mainIndex, MutableBooleanList mainResidues, int matchIndex, MutableBooleanList matchResidues, int errors) {
			super();
			this.mainIndex = mainIndex;
			this.mainResidues = mainResidues;
			this.matchIndex = matchIndex;
			this.matchResidues = matchResidues;
			this.errors = errors;
		}
		private BacktrackResult(int mainIndex, int matchIndex, int errors) {
			this(mainIndex, BooleanLists.mutable.empty(), matchIndex, BooleanLists.mutable.empty(), errors);
		}
		/**
		 * Appends to the deeper result's own lists instead of copying them; each terminal creates
		 * fresh lists, so branches never share them.
		 */
		private BacktrackResult(BacktrackResult other, boolean mainResidue, boolean matchResidue) {
			this(other.mainIndex, add(other.mainResidues, mainResidue), other.matchIndex, add(other.matchResidues, matchResidue), other.errors);
		}
		private static MutableBooleanList add(MutableBooleanList list, boolean value) {
			list.add(value);
			return list;
		}
		private PairwiseAlignmentWithMotifPos toBandedPairwiseAlignmentResult(int score, int matchStart, Match.MatchType matchType) {
			// A path with no steps, where the end cell was already a start, yields null.
			if (mainResidues.size() == 0) {
				return null;
			}
			BasicLocalAlignment localAlignment = SEQ_CLUSTER_FACTORY.createBasicLocalAlignment(mainIndex, mainResidues.toArray(), matchIndex, matchResidues.toArray());
			final OptionalInt motifMatchPos;
			if (motifMainPos.isPresent()) {
				motifMatchPos = Cdr3ExtractionTools.convertMotifInMainToMatch(localAlignment, motifMainPos.getAsInt());
			} else {
				motifMatchPos = OptionalInt.empty();
			}
			return new PairwiseAlignmentWithMotifPos(score, errors, matchStart, localAlignment, matchType, motifMatchPos);
		}
	}
	
	/**
	 * Controls where an alignment may start (left) and end (right) and which gap penalty applies.
	 */
	public enum PairwiseAlignmentType {
		LOCAL {
			@Override
			protected boolean canLeaveLeftUnaligned(int mainIndex, int mainLength, int matchIndex, int matchLength) {
				return true;
			}

			@Override
			protected boolean canLeaveRightUnaligned(int mainIndex, int mainLength, int matchIndex, int matchLength) {
				return true;
			}
		},
		LOCAL_GAP_SAME_AS_MISMATCH {
			@Override
			protected boolean canLeaveLeftUnaligned(int mainIndex, int mainLength, int matchIndex, int matchLength) {
				return true;
			}

			@Override
			protected boolean canLeaveRightUnaligned(int mainIndex, int mainLength, int matchIndex, int matchLength) {
				return true;
			}

			@Override
			protected int getGapScore() {
				return MISMATCH_SCORE;
			}
		},
		OVERLAP {
			@Override
			protected boolean canLeaveLeftUnaligned(int mainIndex, int mainLength, int matchIndex, int matchLength) {
				// Combines OVERLAP_LEFT's start rule with OVERLAP_RIGHT's end rule, so the path
				// must touch an edge of the table at both ends.
				return OVERLAP_LEFT.canLeaveLeftUnaligned(mainIndex, mainLength, matchIndex, matchLength);
			}

			@Override
			protected boolean canLeaveRightUnaligned(int mainIndex, int mainLength, int matchIndex, int matchLength) {
				return OVERLAP_RIGHT.canLeaveRightUnaligned(mainIndex, mainLength, matchIndex, matchLength);
			}
		},
		OVERLAP_RIGHT {
			@Override
			protected boolean canLeaveLeftUnaligned(int mainIndex, int mainLength, int matchIndex, int matchLength) {
				return true;
			}

			@Override
			protected boolean canLeaveRightUnaligned(int mainIndex, int mainLength, int matchIndex, int matchLength) {
				// Allows an end only on the last row or column, so one of the two arrays must be
				// consumed to its end.
				return mainIndex == mainLength || matchIndex == matchLength;
			}
		},
		OVERLAP_LEFT {
			@Override
			protected boolean canLeaveLeftUnaligned(int mainIndex, int mainLength, int matchIndex, int matchLength) {
				// The fill loop never visits row or column 0, so there is no clamping; during
				// backtracking a zero cell on the first row or column ends the path, forcing a
				// start at the beginning of one array.
				return mainIndex == 0 || matchIndex == 0;
			}

			@Override
			protected boolean canLeaveRightUnaligned(int mainIndex, int mainLength, int matchIndex, int matchLength) {
				return true;
			}
		};
		protected abstract boolean canLeaveLeftUnaligned(int mainIndex, int mainLength, int matchIndex, int matchLength);
		protected abstract boolean canLeaveRightUnaligned(int mainIndex, int mainLength, int matchIndex, int matchLength);
		protected int getGapScore() {
			return GAP_SCORE;
		}
	}
}
