package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * A view of a single sequence of an alignment, chosen by its sequence number. It follows the same
 * rules as AlignmentIndexer: one child that starts at 0 and ends at the alignment length.
 */
public final
class AlignmentSequenceIndexer
implements BasicIndexer, SingleIndexer
{
    private final
    Alignment alignment;
    
    private final
    int sequenceNumber;
    
    public
    AlignmentSequenceIndexer(Alignment alignment, int sequenceNumber)
    {
        this.alignment = alignment;
        this.sequenceNumber = sequenceNumber;
    }
    
    @Override
    public
    AlignmentSequenceIndexer getConcurrentInstance() 
    {
        // Holds no mutable state, so the same instance is returned for concurrent use.
        return this;
    }
    
    @Override
    public
    boolean isCircular()
    {
        return false;
    }
    
    @Override
    public
    int getAlignmentPosition(int sequencePosition, boolean lower)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public
    BasicSequence getBasicSequence()
    {
        return alignment.getSequence(sequenceNumber);
    }
    
    /**
     * This method returns 0 since we assume, that the alignment contains gaps covering all unaligned positions.
     * 
     * @return 0
     */
    @Override
    public
    int getChildStart()
    {
        return 0;
    }
    
    /**
     * This is the full length of the sequence.
     * 
     * @return the position after the end of the sequence
     */
    @Override
    public
    int getChildEnd()
    {
        // This is the sequence's own length, while getSequenceEnd gives the alignment length; the
        // two differ whenever the sequence contains gaps.
        return alignment.getSequence(sequenceNumber).getLength();
    }
    
    @Override
    public
    int getLength()
    {
        return alignment.getLength();
    }
    
    @Override
    public
    int getMinimumChildDistance()
    {
        return Integer.MAX_VALUE;
    }
    
    @Override
    public
    Region getSelection()
    {
        final AlignmentSelection selection = alignment.getSelection();
        if (selection.isSequenceSelected(sequenceNumber)) {
            // The region is shared by all selected sequences, so it is returned unchanged for this
            // one.
            return selection.getRegion();
        }
        return null;
    }
    
    @Override
    public
    int getSequenceChildCount()
    {
        return 1;
    }
    
    @Override
    public
    int getSequenceChildSeparator(int index)
    {
        // Index 0 gives 0 and any other index gives the sequence length; a sequence of length 80
        // gives 0 and 80.
        return (index == 0) ? 0 : alignment.getSequence(sequenceNumber).getLength();
    }
    
    @Override
    public
    int getSequenceChildIndex(int position)
    {
        return 0;
    }
    
    /**
     * This method assumes, that the alignment contains gaps covering all unaligned positions.
     * 
     * @param childIndex ignored
     * @return the length of the alignment
     */
    @Override
    public
    int getSequenceEnd(int childIndex)
    {
        return alignment.getLength();
    }
    
    /**
     * This method assumes, that the alignment contains gaps covering all unaligned positions.
     * 
     * @return the length of the alignment
     */
    @Override
    public
    int getSequenceEnd()
    {
        return alignment.getLength();
    }
    
    @Override
    public
    int getSequencePosition(int childIndex, int alignmentPosition)
    {
        // childIndex is ignored because there is only one child.
        return alignment.getSequencePosition(sequenceNumber, alignmentPosition);
    }
    
    @Override
    public
    int getSequencePosition(int alignmentPosition)
    {
        return alignment.getSequencePosition(sequenceNumber, alignmentPosition);
    }
    
    /**
     * This method returns 0 since we assume, that the alignment contains gaps covering all unaligned positions.
     * 
     * @return 0
     */
    @Override
    public
    int getSequenceStart(int childIndex)
    {
        return 0;
    }
    
    /**
     * This method returns 0 since we assume, that the alignment contains gaps covering all unaligned positions.
     * 
     * @return 0
     */
    @Override
    public
    int getSequenceStart()
    {
        return 0;
    }
    
    @Override
    public
    int getStep()
    {
        return 1;
    }
    
    @Override
    public
    boolean isCovering(int childIndex, int alignmentPosition)
    {
        return true;
    }
    
    @Override
    public
    boolean isCovering(int alignmentPosition)
    {
        return true;
    }
    
    @Override
    public
    boolean knowsAlignmentPositions()
    {
        return false;
    }
    
    // SingleIndexer
    @Override
    public
    Sequence getSequence()
    {
        return alignment.getSequence(sequenceNumber);
    }
}
