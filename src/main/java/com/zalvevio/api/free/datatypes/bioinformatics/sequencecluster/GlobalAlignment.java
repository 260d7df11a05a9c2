package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;

/**
 * The global alignment of a match list: the main (reference) sequence and every match laid out on
 * common alignment positions. Where a match inserts residues, extra alignment positions are added.
 * <p>
 * includeEnds tells whether the unaligned ends of the matches take part. A match may consist of
 * several children (e.g. the mates of a paired read); index is the number of the match, child the
 * number of the child within it. Sequence positions of a gap are returned as the complement
 * (~pos) of the next residue's position.
 */
public interface GlobalAlignment {

	/**
	 * The alignment positions that are gaps in the main sequence.
	 */
	public int[] getGaps();

	/**
	 * The number of alignment positions.
	 */
	public int getLength(boolean includeEnds);

	/**
	 * The number of alignment positions that matches covering the end of a circular main sequence
	 * wrap around to its start.
	 */
	public int getWrapLength(boolean includeEnds);

	/**
	 * The range of match indices of the matches that wrap around the end of a circular main
	 * sequence.
	 */
	public DoubleInt getWrappedMatches(boolean includeEnds);

	/**
	 * The first alignment position of the main sequence.
	 */
	public int getMainStart(boolean includeEnds);

	/**
	 * The alignment position after the main sequence.
	 */
	public int getMainEnd(boolean includeEnds);

	/**
	 * The main sequence position at an alignment position.
	 */
	public int getMainPosition(boolean includeEnds, int alignmentPos);

	/**
	 * The first alignment position of a match.
	 */
	public int getMatchStart(boolean includeEnds, int index);

	/**
	 * The number of children of a match.
	 */
	public int getMatchChildCount(int index);

	/**
	 * The smallest distance, in alignment positions, between two children of a match.
	 */
	public int getMinimumChildDistance(boolean includeEnds, int index);

	/**
	 * The first alignment position of a child of a match.
	 */
	public int getMatchStart(boolean includeEnds, int index, int child);

	/**
	 * The alignment position after a child of a match.
	 */
	public int getMatchEnd(boolean includeEnds, int index, int child);

	/**
	 * Whether a match wraps around the end of a circular main sequence.
	 */
	public boolean isMatchWrapped(boolean includeEnds, int index);

	/**
	 * Whether a child of a match wraps around the end of a circular main sequence.
	 */
	public boolean isMatchWrapped(boolean includeEnds, int index, int child);

	/**
	 * The sequence position of a child of a match at an alignment position.
	 */
	public int getMatchPosition(boolean includeEnds, int index, int child, int alignmentPos);

	/**
	 * The sequence positions of a child of a match at each alignment position it covers.
	 */
	public int[] getMatchPositions(boolean includeEnds, int index, int child);

	/**
	 * The alignment position after a match.
	 */
	public int getMatchEnd(boolean includeEnds, int index);

	/**
	 * The sequence position of a match at an alignment position.
	 */
	public int getMatchPosition(boolean includeEnds, int index, int alignmentPos);

	/**
	 * The sequence positions of a match at each alignment position it covers.
	 */
	public int[] getMatchPositions(boolean includeEnds, int index);

	/**
	 * The alignment position of a main sequence position; isFirst picks the first rather than the
	 * last alignment position where the position could stand.
	 */
	public int getAlignmentPositionMain(boolean includeEnds, int sequencePos, boolean isFirst);

	/**
	 * The alignment position of a sequence position of a match.
	 */
	public int getAlignmentPositionMatch(boolean includeEnds, int index, int sequencePos, boolean isFirst);

	/**
	 * The range of match indices of the matches that intersect the alignment interval.
	 */
	public DoubleInt getIntersectingMatches(boolean includeEnds, int alignStartPos, int alignEndPos);

	/**
	 * Whether the main sequence is circular.
	 */
	public boolean isCircular();

	/**
	 * Whether a match intersects the alignment interval.
	 */
	public boolean isIntersecting(boolean includeEnds, int index, int alignmentStartPos, int alignmentEndPos);

	/**
	 * The first child, from childOffset on, of a match that covers the alignment interval, or -1.
	 */
	public int findCoveringChild(boolean includeEnds, int index, int alignmentStartPos, int alignmentEndPos, int childOffset);

	/**
	 * The first child, from childOffset on, of a match that intersects the alignment interval, or
	 * -1.
	 */
	public int findIntersectingChild(boolean includeEnds, int index, int alignmentStartPos, int alignmentEndPos, int childOffset);

	public int getMinCoverage();

	public int getMaxCoverage();

	public double getAverageCoverage();

	public int getMinPairedEndDistance();

	public int getMaxPairedEndDistance();

	public double getAveragePairedEndDistance();
}
