package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * A LocalAlignmentMainIndexer provides an Indexer for the main sequence of a local alignment.
 */
public class LocalAlignmentMainIndexer implements BasicIndexer
{
	private final ScatteredLocalAlignment match;
	private final BasicLocalAlignment      child;
	private       Sequence                 mainSequence;

	/**
	 * Create an indexer for the main sequence of a child local alignment of a gapped match.
	 *
	 * @param alignment       the containing object
	 * @param childIndex      the index of the child local alignment to use
	 * @param mainSequence    the main sequence
	 */
	public LocalAlignmentMainIndexer(ScatteredLocalAlignment alignment, int childIndex, Sequence mainSequence)
	{
		this.match = alignment;
		// The child is looked up once here, and every later call uses this reference.
		this.child = alignment.getChildLocalAlignment(childIndex);
		this.mainSequence = mainSequence;
	}

	public LocalAlignmentMainIndexer getConcurrentInstance()
	{
		// This is shared as-is across threads. Nothing here changes after construction.
		return this;
	}

	public boolean isCircular()
	{
		return false;
	}

	/**
	 * Converts an alignment position to a position in the main sequence.
	 *
	 * @return position in main sequence
	 */
	public int getSequencePosition(int alignmentIndex)
	{
		// Alignment positions map through the child's main indices, never directly onto
		// mainSequence.
		return child.getMainIndex(alignmentIndex);
	}

	public int getChildStart()
	{
		return 0;
	}

	/**
	 * @return length of the main sequence
	 */
	public int getChildEnd()
	{
		return mainSequence.getLength();
	}

	/**
	 * Index into sequence where the (sub)sequence starts.
	 *
	 * @return first position in sequence indexed, may be negative
	 */
	public int getSequenceStart()
	{
		// This is negated so that index 0 falls on the child's main start. A main start of 40
		// gives -40.
		return -child.getMainStartPosition();
	}

	/**
	 * Index into sequence where the (sub)sequence ends.
	 */
	public int getSequenceEnd()
	{
		// This is the match length plus the main sequence after the child. With match length 50,
		// main length 1000 and main end 900, the result is 150.
		return child.getMatchLength() + (mainSequence.getLength() - child.getMainEndPosition());
	}

	public boolean isCovering(int pos)
	{
		return true;
	}

	public boolean knowsAlignmentPositions()
	{
		return false;
	}

	public int getAlignmentPosition(int pos, boolean lenient)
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

	/**
	 * Selection of the region shown.
	 *
	 * @return selection region of the main sequence
	 */
	public Region getSelection()
	{
		return getSequence().getSelection().getRegion();
	}

	public Sequence getSequence()
	{
		return mainSequence;
	}

	/**
	 * Sequence which is indexed by this 'BasicIndexer'.
	 *
	 * @return indexed sequence.
	 */
	public BasicSequence getBasicSequence()
	{
		return mainSequence;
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
