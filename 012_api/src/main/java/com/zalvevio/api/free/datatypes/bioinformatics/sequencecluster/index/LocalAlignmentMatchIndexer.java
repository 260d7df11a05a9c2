package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * A LocalAlignmentMatchIndexer provides an Indexer for the match sequence of a local alignment.
 */
public class LocalAlignmentMatchIndexer implements BasicIndexer
{
	private final ScatteredLocalAlignment match;
	private final int                     childIndex;
	private final BasicLocalAlignment     child;

	/**
	 * Create an indexer for the match sequence of a child local alignment of a gapped match.
	 *
	 * @param alignment  the containing object
	 * @param childIndex the index of the child local alignment to use
	 */
	public LocalAlignmentMatchIndexer(ScatteredLocalAlignment alignment, int childIndex)
	{
		this.match = alignment;
		this.childIndex = childIndex;
		// The child is resolved once. childIndex is kept separately for the separator lookups.
		this.child = alignment.getChildLocalAlignment(childIndex);
	}

	public LocalAlignmentMatchIndexer getConcurrentInstance()
	{
		// This is shared across threads as-is. All fields are final.
		return this;
	}

	public boolean isCircular()
	{
		return false;
	}

	/**
	 * @return separator before this child local alignment
	 */
	public int getChildStart()
	{
		// Child bounds come from the separators at childIndex and childIndex + 1, so both must be
		// valid separator indices.
		return match.getChildLocalAlignmentSeparator(childIndex);
	}

	/**
	 * @return separator after this child local alignment
	 */
	public int getChildEnd()
	{
		return match.getChildLocalAlignmentSeparator(childIndex + 1);
	}

	/**
	 * Converts an alignment position to a position in the match sequence.
	 *
	 * @return position in match sequence
	 */
	public int getSequencePosition(int pos)
	{
		return child.getMatchIndex(pos);
	}

	/**
	 * Selection of the region shown.
	 *
	 * @return selection region of the match sequence
	 */
	public Region getSelection()
	{
		return getSequence().getSelection().getRegion();
	}

	/**
	 * Index into sequence where the (sub)sequence starts.
	 *
	 * @return first position in sequence indexed, may be negative
	 */
	public int getSequenceStart()
	{
		// This is negated so that index 0 falls on the child's match start. A match start of 30
		// gives -30.
		return -child.getMatchStartPosition();
	}

	/**
	 * Index into sequence where the (sub)sequence ends.
	 */
	public int getSequenceEnd()
	{
		// The tail is measured to the next separator, not to the sequence length, because the
		// match sequence holds every child. With length 50, separator 300 and match end 280, the
		// result is 70.
		return child.getMatchLength() + (getChildEnd() - child.getMatchEndPosition());
	}

	public boolean isCovering(int pos)
	{
		return true;
	}

	public boolean knowsAlignmentPositions()
	{
		return false;
	}

	public int getAlignmentPosition(int seqPos, boolean lenient)
	{
		// Reverse mapping is not supported. knowsAlignmentPositions returns false to say so.
		throw new UnsupportedOperationException();
	}

	/**
	 * Number of indexed entries.
	 *
	 * @return match length of the child local alignment
	 */
	public int getLength()
	{
		return child.getMatchLength();
	}

	public Sequence getSequence()
	{
		return match.getSequence();
	}

	public BasicSequence getBasicSequence()
	{
		return match.getBasicSequence();
	}

	/**
	 * Step used by this 'BasicIndexer'.
	 *
	 * @return step of the alignment, or 1 if the match is not a LocalAlignment
	 */
	public int getStep()
	{
		// A match that is not a LocalAlignment has no step of its own, so 1 is used.
		return (match instanceof LocalAlignment) ? ((LocalAlignment) match).getStep() : 1;
	}
}
