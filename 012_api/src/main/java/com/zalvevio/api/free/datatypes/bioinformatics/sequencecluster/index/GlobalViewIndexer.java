package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;

/**
 * Class which creates an indexer which gives a view onto a part of a sequence. <br>
 * The view consists of a prefix of plain sequence positions, an infix whose
 * positions are taken from another indexer, and a suffix of plain sequence
 * positions.
 */
public final class GlobalViewIndexer implements BasicIndexer
{

	/**
	 * All mappings defer to this indexer for the infix, and to its sequence, selection, step and
	 * child bounds.
	 */
	private final BasicIndexer infixIndexer; // What's displayed between

	// the prefix and the suffix
	private final int matchStart; // 0 in global mappings
	/**
	 * This holds the view end, not the match end. The suffix mapping counts back from it, so the
	 * last suffix position maps to viewEnd - 1.
	 */
	private final int matchEnd; // length in global mappings
	private final int prefixLength; // number of alignment positions in the prefix
	private final int infixLength; // number of alignment positions in the infix
	private final int infixGlobalStart; // global position of the first position
	// of the infix
	private final int alignLength; // number of positions in the entire alignment, i.e.,
	// prefix + infix + suffix

	/**
	 * Creates a new mapping index into a genome, ignoring which part of a genome
	 * is shown. This can be used for mapping a contig against its genome.
	 *
	 * @param genomeIndex indexer for the full sequence
	 * @param matchLength number of bp to show
	 */
	public GlobalViewIndexer(BasicIndexer genomeIndex, int matchLength)
	{
		// With no prefix or suffix, the whole range [0, matchLength) is the infix and is mapped
		// through genomeIndex.
		this(0, matchLength, 0, 0, genomeIndex);
	}

	/**
	 * Creates a new mapping index into an portion of an indexed genome.
	 *
	 *
	 * @param match mapping to display location for
	 * @param viewStart interval start
	 * @param viewEnd interval end
	 * @param basicIndexer indexer for the full sequence
	 */
	@SuppressWarnings("WeakerAccess")
	public GlobalViewIndexer(BasicLocalAlignment match,
							 int viewStart, int viewEnd,
							 BasicIndexer basicIndexer)
	{
		// prefix: view positions before the match start; suffix: view positions after the match end
		this(viewStart, viewEnd,
				Math.max(0, Math.min(match.getMatchStartPosition(), viewEnd) - viewStart),
				Math.max(0, viewEnd - Math.max(viewStart, match.getMatchEndPosition())),
				basicIndexer);
	}


	/**
	 * Creates a new mapping into a genome given positions, i.e., the positions
	 * displayed is added to provide an offset.
	 *
	 * @throws IllegalArgumentException if the infix wraps or the view is empty
	 */
	private GlobalViewIndexer(int viewStart,
							  int viewEnd,
							  int prefix,
							  int suffix,
							  BasicIndexer basicIndexer)
	{
		matchStart = viewStart;
		matchEnd = viewEnd;
		infixIndexer = basicIndexer;
		prefixLength = prefix;
		// Infix bounds in sequence coordinates. For example, view 100..200 with a match at
		// 130..170 gives prefix 30, suffix 30 and infix [130, 170).
		int preOffset = viewStart + prefixLength;
		int sufOffset = viewEnd - suffix;
		final Interval infixInterval = Interval.createSimple(preOffset, sufOffset);
		final Region infixRegion =
				RegionTools.convertToAlignmentCoordinatesBounded(infixInterval, basicIndexer);
		// A segment that wraps a circular sequence converts to more than one interval, and a
		// single global start cannot describe it.
		if (infixRegion.numIntervals() != 1) {
			throw new IllegalArgumentException("Cannot create GlobalViewIndexer for wrapped segment");
		}
		infixGlobalStart = infixRegion.getFirstPos().getMin();
		final int infOffset = infixRegion.getLastPos().getMax();
		// This counts alignment positions, not bases, so it can differ from sufOffset - preOffset.
		infixLength = infOffset - infixGlobalStart;
		alignLength = prefixLength + infixLength + suffix;
		// An empty view is rejected so that getSequencePosition always has at least one real
		// position to map.
		if (alignLength == 0) {
			throw new IllegalArgumentException("Cannot create empty GlobalViewIndexer");
		}
	}

	/**
	 * Private constructor for getConcurrentInstance(), which maximally reuses precomputed values.
	 */
	private GlobalViewIndexer(BasicIndexer infixIndexer,
							  int matchStart,
							  int matchEnd,
							  int prefixLength,
							  int infixLength,
							  int infixGlobalStart,
							  int alignLength)
	{
		this.infixIndexer = infixIndexer;
		this.matchStart = matchStart;
		this.matchEnd = matchEnd;
		this.prefixLength = prefixLength;
		this.infixLength = infixLength;
		this.infixGlobalStart = infixGlobalStart;
		this.alignLength = alignLength;
	}

	public GlobalViewIndexer getConcurrentInstance()
	{
		// The precomputed offsets are reused rather than converting the region again. This
		// instance is returned unchanged when the inner indexer shares itself.
		BasicIndexer newInInd = infixIndexer.getConcurrentInstance();
		return (infixIndexer == newInInd) ? this :
				new GlobalViewIndexer(newInInd, matchStart, matchEnd,
						prefixLength, infixLength, infixGlobalStart, alignLength);
	}

	public boolean isCircular()
	{
		return infixIndexer.isCircular();
	}

	public int getSequencePosition(int alignmentIndex)
	{
		// Index alignLength is accepted and maps to the end marker in the last branch.
		if (alignmentIndex < 0 || alignLength < alignmentIndex) {
			throw new IndexOutOfBoundsException("position " + alignmentIndex +
					" is out of bounds [0.." + alignLength + "]");
		} else if (alignmentIndex < prefixLength) { // prefix
			return alignmentIndex + matchStart;
		} else if (alignmentIndex < prefixLength + infixLength) { // infix
			// Infix index 0 maps to alignment position infixGlobalStart of the inner indexer.
			return infixIndexer.getSequencePosition(
					alignmentIndex - prefixLength + infixGlobalStart);
		} else if (alignmentIndex < alignLength) { // suffix
			// Counts back from the view end. With alignLength 70 and matchEnd 200, index 69 maps
			// to 199.
			return (alignmentIndex + (matchEnd - alignLength));
		} else {
			// one past the end: complement of the child end
			return ~infixIndexer.getChildEnd();
		}
	}

	public boolean knowsAlignmentPositions()
	{
		return false;
	}

	public int getAlignmentPosition(int seqPos, boolean overhangingOK)
	{
		// Reverse mapping always throws. Callers must check knowsAlignmentPositions, which is
		// always false here.
		throw new UnsupportedOperationException();
	}

	public int getLength()
	{
		return alignLength;
	}

	public Region getSelection()
	{
		return infixIndexer.getSelection();
	}

	public Sequence getSequence()
	{
		return infixIndexer.getSequence();
	}

	public BasicSequence getBasicSequence()
	{
		return infixIndexer.getBasicSequence();
	}

	public int getStep()
	{
		return infixIndexer.getStep();
	}

	public int getChildStart()
	{
		return infixIndexer.getChildStart();
	}

	public int getChildEnd()
	{
		return infixIndexer.getChildEnd();
	}

	public int getSequenceStart()
	{
		// Sequence bounds are in view coordinates, starting at 0 and spanning the whole view.
		return 0;
	}

	public int getSequenceEnd()
	{
		return alignLength;
	}

	public boolean isCovering(int alignedPos)
	{
		return true;
	}
}
