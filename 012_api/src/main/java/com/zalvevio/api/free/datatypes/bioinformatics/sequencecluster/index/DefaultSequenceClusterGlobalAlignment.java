/*
 * Builds a gapped global alignment of a cluster's main sequence and all its matches from each
 * match's local alignment against main. The constructor first finds, for each main position, the
 * widest insertion any match makes before it. It then lays out the columns as main residues plus
 * those extra columns and maps every match onto them, extending non-Blast matches past their
 * aligned span with unaligned flank residues. It also precomputes per-column coverage and two
 * tables that bound which matches to scan for a region. All arrays are filled once in the
 * constructor and only read afterwards, and each match is exposed as a single unwrapped child.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BlastSequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.util.Arrays;

public final class DefaultSequenceClusterGlobalAlignment implements GlobalAlignment {


	private final SequenceCluster cluster;

	/**
	 * Counts the extra columns first to size the array, then collects their indices in order;
	 * alignToMain [0,-2,-2,1] gives [1,2].
	 */
	@Override
	public int[] getGaps() {
		int gapCount = 0;
		for (int i = 0; i < this.alignToMain.length; i++) {
			if (this.alignToMain[i] < 0)
				gapCount++;
		}
		int[] result = new int[gapCount];
		int j = 0;
		for (int i = 0; i < this.alignToMain.length; i++) {
			if (this.alignToMain[i] < 0)
				result[j++] = i;
		}
		return result;
	}

	@Override
	public int getLength(boolean includeEnds) {
		return this.alignToMain.length;
	}

	@Override
	public int getWrapLength(boolean includeEnds) {
		return 0;
	}

	@Override
	public DoubleInt getWrappedMatches(boolean includeEnds) {
		return new DoubleInt(Integer.MAX_VALUE, this.cluster.getMatchCount());
	}

	@Override
	public int getMainStart(boolean includeEnds) {
		return 0;
	}

	@Override
	public int getMainEnd(boolean includeEnds) {
		return this.alignToMain.length;
	}

	@Override
	public int getMainPosition(boolean includeEnds, int alignmentPos) {
		if (alignmentPos < this.alignToMain.length)
			return this.alignToMain[alignmentPos];
		// Past the end, a last column holding main position p gives -p-2, that is ~(p+1), meaning
		// just before main position p+1.
		return -this.alignToMain[this.alignToMain.length - 1] - 2;
	}



	/**
	 * The prefix holds flank residues outside the local alignment, so excluding ends moves the
	 * start right by its length.
	 */
	@Override
	public int getMatchStart(boolean includeEnds, int index) {
		if (includeEnds)
			return this.matchStart[index];
		else
			return this.matchStart[index] + this.matchPrefixLength[index];
	}

	/**
	 * Every match is exposed as one child 0, so the child-taking overloads below ignore the child
	 * argument.
	 */
	@Override
	public int getMatchChildCount(int index) {
		return 1;
	}

	@Override
	public int getMinimumChildDistance(boolean includeEnds, int index) {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getMatchStart(boolean includeEnds, int index, int child) {
		return getMatchStart(includeEnds, index);
	}

	public int getMatchLowerBound(boolean includeEnds, int index) {
		return getMatchStart(includeEnds, index);
	}

	@Override
	public int getMatchEnd(boolean includeEnds, int index, int child) {
		return getMatchEnd(includeEnds, index);
	}

	public int getMatchUpperBound(boolean includeEnds, int index) {
		return getMatchEnd(includeEnds, index);
	}

	@Override
	public boolean isMatchWrapped(boolean includeEnds, int index) {
		return false;
	}

	@Override
	public boolean isMatchWrapped(boolean includeEnds, int index, int child) {
		return false;
	}

	@Override
	public int getMatchPosition(boolean includeEnds, int index, int child, int alignmentPos) {
		return getMatchPosition(includeEnds, index, alignmentPos);
	}

	@Override
	public int[] getMatchPositions(boolean includeEnds, int index, int child) {
		return getMatchPositions(includeEnds, index);
	}

	/** Alignment start position of each match, including its prefix */
	private final int[] matchStart;

	private final int[] matchPrefixLength;

	private final int[] matchSuffixLength;

	/**
	 * The end is exclusive; excluding ends drops the suffix columns.
	 */
	@Override
	public int getMatchEnd(boolean includeEnds, int index) {
		if (includeEnds)
			return this.matchStart[index] + this.alignToMatch[index].length;
		else
			return this.matchStart[index] + this.alignToMatch[index].length - this.matchSuffixLength[index];
	}

	@Override
	public int getMatchPosition(boolean includeEnds, int index, int alignmentPos) {
		int start = getMatchStart(includeEnds, index);
		// Before the start the result is negative: a gap in the first column is returned as is,
		// and a residue p becomes -p-1, that is ~p, meaning just before p.
		if (alignmentPos < start) {
			int pos = this.alignToMatch[index][start - this.matchStart[index]];
			if (pos < 0)
				return pos;
			return -pos - 1;
		}
		int end = getMatchEnd(includeEnds, index);
		// After the end, a residue p in the last column becomes -p-2, that is ~(p+1); a last
		// residue 7 gives -9.
		if (end <= alignmentPos) {
			int pos = this.alignToMatch[index][end - 1 - this.matchStart[index]];
			if (pos < 0)
				return pos;
			return -pos - 2;

		}
		// Inside the span the stored value is returned directly: a residue position, or ~ of the
		// next residue for a gap.
		return this.alignToMatch[index][alignmentPos - this.matchStart[index]];
	}

	@Override
	public int[] getMatchPositions(boolean includeEnds, int index) {
		// Copies the stored row, trimming the prefix and suffix columns when ends are excluded.
		int[] result = new int[this.alignToMatch[index].length - (includeEnds ? 0 : this.matchPrefixLength[index] + this.matchSuffixLength[index])];
		System.arraycopy(this.alignToMatch[index], includeEnds ? 0 : this.matchPrefixLength[index], result, 0, result.length);
		return result;
	}

	@Override
	public int getAlignmentPositionMain(boolean includeEnds, int sequencePos, boolean isFirst) {
		// Each call builds a fresh indexer over the cluster and converts through it, so nothing is
		// cached between calls.
		SequenceClusterIndexer indexer = new SequenceClusterIndexer(this.cluster, includeEnds);
		return RegionTools.convertPosition(sequencePos, isFirst, new DefaultSingleIndexer(indexer, indexer.getMainLocator()));
	}

	@Override
	public int getAlignmentPositionMatch(boolean includeEnds, int index, int sequencePos, boolean isFirst) {
		SequenceClusterIndexer indexer = new SequenceClusterIndexer(this.cluster, includeEnds);
		return RegionTools.convertPosition(sequencePos, isFirst, new DefaultSingleIndexer(indexer, IndexSequenceLocator.valueOf(index)));
	}

	@Override
	public DoubleInt getIntersectingMatches(boolean includeEnds, int alignStartPos, int alignEndPos) {
		if (alignEndPos < alignStartPos)
			throw new IllegalArgumentException();
		if (alignStartPos < 0 || this.alignToMain.length < alignEndPos)
			throw new IndexOutOfBoundsException();
		// low is the first match whose full end lies past alignStartPos and high the last match
		// whose full start lies before alignEndPos. Where no match qualifies they stay at
		// Integer.MAX_VALUE or Integer.MIN_VALUE, leaving low above high.
		int low = this.firstMatchToConsiderOpening[alignStartPos];
		int high = this.lastMatchToConsiderClosing[alignEndPos];
		// The tables use full spans, so with ends excluded the bounds are narrowed against the
		// trimmed spans.
		if (!includeEnds) {
			// Skip low matches ending before the region when ends are excluded.
			while (low <= high && getMatchEnd(false, low) <= alignStartPos)
				low++;
			// Skip high matches starting after the region when ends are excluded.
			while (low <= high && alignEndPos <= getMatchStart(false, high))
				high--;
		}
		return new DoubleInt(low, high);
	}


	/**
	 * Number of matches whose trimmed span, ends excluded, covers each column.
	 */
	private final int[] coverage;

	/**
	 * Same count, restricted to matches whose multi-match count exceeds one.
	 */
	private final int[] multiMatchCoverage;

	private final int minCoverage;

	private final int maxCoverage;

	/**
	 * Sum of the matches' main spans divided by main length.
	 */
	private final double averageCoverage;

	/** For each alignment position, the last match index starting before it */
	private final int[] lastMatchToConsiderClosing;

	/**
	 * For each alignment position j, the lowest match index whose end, ends included, lies beyond
	 * j; Integer.MAX_VALUE where none does.
	 */
	private final int[] firstMatchToConsiderOpening;

	public DefaultSequenceClusterGlobalAlignment(SequenceCluster cluster) {
		this.cluster = cluster;
		int mainLength = cluster.getMainSequence().getLength();
		int matchCount = cluster.getMatchCount();

		// Find insertions in main (insertions in child, i.e. gaps in main)
		int[] extraPositions = findExtraPositionsInMain(cluster);
		int extraPositionCount = 0;
		for (int i = 0; i < extraPositions.length; i++)
			extraPositionCount += extraPositions[i];

		// Example: main length 3 with extras [0,2,0,1] gives alignToMain [0,-2,-2,1,2,-4] and
		// mainToAlign [0,3,4]. The loop runs through mainLength inclusive so extras after main's
		// end are placed last.
		this.alignToMain = new int[mainLength + extraPositionCount];
		int[] mainToAlign = new int[mainLength];
		for (int i = 0, p = 0; i <= mainLength; i++) {
			for (int j = 0; j < extraPositions[i]; j++)
				this.alignToMain[p++] = -i - 1;
			if (i < mainLength) {
				mainToAlign[i] = p;
				this.alignToMain[p++] = i;
			}
		}

		this.matchStart = new int[matchCount];
		this.matchPrefixLength = new int[matchCount];
		this.matchSuffixLength = new int[matchCount];
		this.alignToMatch = new int[matchCount][];
		this.firstMatchToConsiderOpening = new int[this.alignToMain.length + 1];
		Arrays.fill(this.firstMatchToConsiderOpening, Integer.MAX_VALUE);
		this.coverage = new int[this.alignToMain.length];
		this.multiMatchCoverage = new int[this.alignToMain.length];
		long totalMainCoverage = 0;
		for (int i = 0; i < matchCount; i++) {
			LocalAlignment match = (LocalAlignment)cluster.getMatch(i);
			// The total is kept as a long so that many long spans cannot overflow it.
			totalMainCoverage += match.getMainEndPosition() - match.getMainStartPosition();

			int matchStartPosLocal = match.getMatchStartPosition();
			int matchEndPosLocal = match.getMatchEndPosition();
			int matchStartPosGlobal = mainToAlign[match.getMainStartPosition()];
			// The end is one past the column of the last main residue, so extra columns after that
			// residue fall outside the infix.
			int matchEndPosGlobal = mainToAlign[match.getMainEndPosition() - 1] + 1;
			int infixLength = matchEndPosGlobal - matchStartPosGlobal;
			// Lengths of prefix and suffix to fill the alignment to past main's end.
			int prefixLength, suffixLength;
			if (cluster instanceof BlastSequenceCluster) {
				// Do not fill beyond ends for blast clusters.
				prefixLength = 0;
				suffixLength = 0;
			} else {
				// Flanks reach only as far as columns and residues exist: a match starting at
				// local 5 in column 3 gets prefix 3, starting in column 0 with positions 2, 3, 4.
				prefixLength = Math.min(matchStartPosGlobal, matchStartPosLocal);
				suffixLength = Math.min(this.alignToMain.length - matchEndPosGlobal, match.getBasicSequence().getLength() - matchEndPosLocal);
			}

			this.matchStart[i] = matchStartPosGlobal - prefixLength;
			this.matchPrefixLength[i] = prefixLength;
			this.matchSuffixLength[i] = suffixLength;
			this.alignToMatch[i] = new int[prefixLength + infixLength + suffixLength];

			for (int j = 0; j < prefixLength; j++)
				this.alignToMatch[i][j] = matchStartPosLocal - prefixLength + j;
			fillInfix(this.alignToMain, match, this.alignToMatch[i], matchStartPosGlobal, prefixLength, suffixLength);
			for (int j = 0; j < suffixLength; j++)
				this.alignToMatch[i][prefixLength + infixLength + j] = matchEndPosLocal + j;

			// Matches are handled in index order, so the filled columns always form [0, largest
			// end so far). Each column thus gets the first match whose end passes it, and the
			// sweep stops at the first column already set.
			for (int j = Math.min(this.alignToMain.length + 1, getMatchEnd(true, i)) - 1; 0 <= j && this.firstMatchToConsiderOpening[j] == Integer.MAX_VALUE; j--)
				this.firstMatchToConsiderOpening[j] = i;

			boolean multiMatch = match.getMultiMatchCount() > 1;
			// Only the trimmed span is counted, so flank columns do not raise coverage.
			for (int j = getMatchStart(false, i), n = getMatchEnd(false, i); j < n; j++) {
				this.coverage[j]++;
				if (multiMatch)
					this.multiMatchCoverage[j]++;
			}
		}
		// With no columns, minCoverage stays Integer.MAX_VALUE.
		int minCoverage = Integer.MAX_VALUE;
		int maxCoverage = 0;
		for (int i = 0; i < this.coverage.length; i++) {
			if (this.coverage[i] < minCoverage)
				minCoverage = this.coverage[i];
			if (maxCoverage < this.coverage[i])
				maxCoverage = this.coverage[i];
		}
		this.minCoverage = minCoverage;
		this.maxCoverage = maxCoverage;
		// A zero main length makes this NaN or infinity by double division.
		this.averageCoverage = (double)totalMainCoverage / (double)mainLength;

		this.lastMatchToConsiderClosing = new int[this.alignToMain.length + 1];
		Arrays.fill(this.lastMatchToConsiderClosing, Integer.MIN_VALUE);
		// Mirrors the opening table: walking matches from the last down, each fills the columns
		// after its start until one is set. Entry j is then the highest match index whose full
		// start is below j; with starts 0 and 4, j from 1 to 4 gives 0 and j above 4 gives 1.
		// Entry 0 stays Integer.MIN_VALUE.
		for (int i = matchCount - 1; i >= 0; i--)
			for (int j = Math.max(0, getMatchStart(true, i)) + 1; j < this.lastMatchToConsiderClosing.length && this.lastMatchToConsiderClosing[j] == Integer.MIN_VALUE; j++)
				this.lastMatchToConsiderClosing[j] = i;
	}

	/**
	 * Each position in main gets the largest number of residues that any
	 * match inserts directly before it. The extra last entry is for
	 * insertions after main's end.
	 *
	 * @param cluster The cluster to find extra positions for
	 */
	private int[] findExtraPositionsInMain(SequenceCluster cluster) {
		// Find insertions in main (insertions in child, i.e. gaps in main)
		int[] result = new int[cluster.getMainSequence().getLength() + 1];
		// Each main residue resets count to 0, and the next one stores the gaps seen since then as
		// a maximum over all matches. A match stepping through main 4, gap, gap, 5 raises
		// result[5] to at least 2. Gaps after a match's last main residue are never stored,
		// because count is written only on reaching a residue.
		for (int i = 0, n = cluster.getMatchCount(); i < n; i++) {
			LocalAlignment match = (LocalAlignment)cluster.getMatch(i);
			int count = -1;
			IntegerIterator it = match.getMainSequencePositionIterator();
			while (it.hasNext()) {
				int mainPos = it.next();
				if (mainPos < 0) {
					if (count != -1)
						count++;
				} else {
					// count can be -1 for the first residue in the alignment.
					// We cannot rely on the fact that match.getMainStartPosition() will give a non--1 mainPos
					// so we prevent setting any extras before the first real residue.
					if (count > result[mainPos])
						result[mainPos] = count;
					count = 0;
				}
			}
		}
		return result;
	}

	/**
	 * Walks the infix columns while stepping through the match's local alignment columns, whose
	 * flags come from mainRes and matchRes. matchPos is the next match residue to place, and
	 * ~matchPos, which equals -matchPos-1, marks a gap before it.
	 */
	private void fillInfix(int[] alignToMain, LocalAlignment match, int[] alignToMatch, int start, int prefixLength, int suffixLength) {
		int matchLength = match.getMatchLength();
		boolean[] mainRes = match.getMainResidues(0, matchLength);
		boolean[] matchRes = match.getMatchResidues(0, matchLength);
		int localAlignPos = 0;
		int matchPos = match.getMatchStartPosition();
		for (int k = prefixLength, n = alignToMatch.length - suffixLength; k < n; k++) {
			// A main column always consumes one local column, while a match gap there leaves
			// matchPos unchanged.
			if (0 <= alignToMain[k + start]) {
				if (matchRes[localAlignPos]) {
					// Match residue. Assign match position
					alignToMatch[k] = matchPos;
					matchPos++;
				} else {
					// Match gap. Assign match gap.
					alignToMatch[k] = ~matchPos;
				}
				localAlignPos++;
			} else {
				// Extra position in main.
				if (mainRes[localAlignPos]) {
					// Not inserted by this match. Assign match gap.
					alignToMatch[k] = ~matchPos;
				} else {
					// Inserted by this match. Assign match position and count.
					alignToMatch[k] = matchPos;
					matchPos++;
					localAlignPos++;
				}
			}
		}
	}


	@Override
	public boolean isCircular() {
		return this.cluster.isCircular();
	}

	/**
	 * Half-open overlap test: spans [2,5) and [5,8) do not intersect.
	 */
	@Override
	public boolean isIntersecting(boolean includeEnds, int index, int alignmentStartPos, int alignmentEndPos) {
		return alignmentStartPos < getMatchEnd(includeEnds, index) && getMatchStart(includeEnds, index) < alignmentEndPos;
	}

	private boolean isCovering(boolean includeEnds, int index, int alignmentStartPos, int alignmentEndPos) {
		return getMatchStart(includeEnds, index) <= alignmentStartPos && alignmentEndPos <= getMatchEnd(includeEnds, index);
	}

	/**
	 * Only child 0 exists, so any other offset gives -1.
	 */
	@Override
	public int findCoveringChild(boolean includeEnds, int index, int alignmentStartPos, int alignmentEndPos, int childOffset) {
		return childOffset == 0 && isCovering(includeEnds, index, alignmentStartPos, alignmentEndPos) ? 0 : -1;
	}

	@Override
	public int findIntersectingChild(boolean includeEnds, int index, int alignmentStartPos, int alignmentEndPos, int childOffset) {
		return childOffset == 0 && isIntersecting(includeEnds, index, alignmentStartPos, alignmentEndPos) ? 0 : -1;
	}

	@Override
	public int getMinCoverage() {
		return this.minCoverage;
	}

	@Override
	public int getMaxCoverage() {
		return this.maxCoverage;
	}

	@Override
	public double getAverageCoverage() {
		return this.averageCoverage;
	}

	@Override
	public int getMinPairedEndDistance() {
		return 0;
	}

	@Override
	public int getMaxPairedEndDistance() {
		return 0;
	}

	@Override
	public double getAveragePairedEndDistance() {
		return 0;
	}

	public boolean isBetweenPairedEnds(int index, int alignmentPos) {
		return false;
	}


	/**
	 * Main position of each alignment position. An extra position inserted
	 * before main position i holds -i - 1.
	 */
	private final int[] alignToMain;

	/**
	 * For each match, the match position of each of its alignment positions.
	 * Gaps hold ~position of the next match residue.
	 */
	private final int[][] alignToMatch;

}
