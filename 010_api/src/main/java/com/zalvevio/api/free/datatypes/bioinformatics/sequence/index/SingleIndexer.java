package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public interface SingleIndexer extends SequenceProvider {

	public BasicSequence getBasicSequence();
	
	public SingleIndexer getConcurrentInstance();
	
	/**
	 * Return the number of positions maintained by the indexer
	 */
	public int getLength();
	
	/**
	 * Return the first position supported by the indexer. This is a shortcut
	 * for {@code indexer.getSequenceStart(0)}
	 * @return the first supported position
	 */
	public int getSequenceStart();
	
	/**
	 * Return the first position in a particular child sequence. This is normally zero unless
	 * virtual sequences have been cut from the object
	 * @param index the index of the child sequence
	 * @return the first supported position
	 */
	public int getSequenceStart(final int index);
	
	/**
	 * Return one more than the last supported position. This is a shortcut 
	 * for {@code indexer.getSequenceEnd(0)}
	 * @return one more than the last supported position
	 */
	public int getSequenceEnd();
	
	/**
	 * Return one more than the last supported position in a particular
	 * child of the sequence. For a normal sequence this will be identical to
	 * {@link #getLength()}.
	 * @param index the index of the child sequence
	 * @return one more than the last supported position
	 */
	public int getSequenceEnd(final int index);
	
	/**
	 * Returns the number of child sequences contained by this object. Normally
	 * this will be one, but if the {@code SequenceIndexer} represents an object
	 * from which parts have been cut the value may differ.
	 * @return the number of child sequences 
	 */
	public int getSequenceChildCount();
	
	/**
	 * Return the minimum distance between two children on the indexer
	 */
	public int getMinimumChildDistance();
	
	/**
	 * Return the position separating the two child sequences before and after the indicated position. This
	 * is normally the end of the first child and the start of the second child, but not
	 * always. Note this will normally be the <em>internal index position</em>, not necessarily
	 * the index that can be used on underlying {@link BasicSequence} object, since there
	 * may be some cumulative position numbering
	 * @param i a non-negative integer indicating the position, i.e.
	 * it returns the separator position index between separator {@code i}
	 * and {@code i+1}. 
	 * @return the separator position between the sequences
	 */
	public int getSequenceChildSeparator(final int i);
	
	/**
	 * Return the index of the child sequence containing the indicated
	 * position. For sequences this is always zero.
	 * @param position the position to check. This will normally be the
	 * <em>internal index position</em>, not necessarily the index that can be 
	 * used on underlying {@link BasicSequence} object, since there
	 *  may be some cumulative position numbering
	 * @return the index of the child sequence
	 */
	public int getSequenceChildIndex(final int position);

	public boolean isCovering(final int position);
	
	public boolean isCovering(final int index, final int position);
	
	public int getSequencePosition(final int index, final int alignmentPosition);
	
	public boolean knowsAlignmentPositions();
	
	public int getAlignmentPosition(final int position, boolean less);
	
	public Region getSelection();
	
	public int getStep();

	/**
	 * Whether the indexed sequence is circular.
	 */
	public boolean isCircular();
	
}
