/*
 * Views one sequence of a MultiIndexer by fixing its locator and a sequence-level part, then
 * forwarding each query with one of them. Whole-sequence queries pass the locator or the stored
 * part, while per-child queries build a child part with forChild(childIndex) on each call.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public final class DefaultSingleIndexer implements SingleIndexer {
    

    private final MultiIndexer     parent;
    private final SequencePart     part;
    private final SequenceLocator  locator;

    
    public DefaultSingleIndexer(MultiIndexer parent, SequencePart part) {
        this.parent  = parent;
        // Only the sequence-level form of the part is kept, even if a child part was passed in, so
        // the child-free overloads below ask about the whole sequence; the locator comes from the
        // part as passed.
        this.part    = part.forParent();
        this.locator = part.locator();
    }
    
    public DefaultSingleIndexer(MultiIndexer parent, SequenceLocator locator) {
        this(parent, SequencePart.valueOf(locator));
    }
    
    @Override
    public DefaultSingleIndexer getConcurrentInstance() {
        MultiIndexer newParent = parent.getConcurrentInstance();
        // Reuses this object when the parent's concurrent instance is the parent itself; otherwise
        // it wraps the new parent with the already sequence-level part.
        return newParent == parent ? this : new DefaultSingleIndexer(newParent, part);
    }
    
    @Override
    public boolean isCircular() {
        return parent.isCircular();
    }
    
    // SingleIndexer
    
    @Override
    public int getAlignmentPosition(int sequencePosition, boolean isFirst) {
        return parent.getAlignmentPosition(locator, sequencePosition, isFirst);
    }

    @Override
    public BasicSequence getBasicSequence() {
        return parent.getBasicSequence(locator);
    }


    @Override
    public int getLength() {
        // No locator is passed here, so every sequence viewed through the same parent reports the
        // same length.
        return parent.getLength();
    }

    @Override
    public int getMinimumChildDistance() {
        return parent.getMinimumChildDistance(locator);
    }

    @Override
    public Region getSelection() {
        return parent.getSelection(locator);
    }

    @Override
    public Sequence getSequence() {
        return parent.getSequence(locator);
    }

    @Override
    public int getSequenceChildCount() {
        return parent.getSequenceChildCount(locator);
    }

    @Override
    public int getSequenceChildSeparator(int childIndex) {
        return parent.getSequenceChildSeparator(locator, childIndex);
    }

    @Override
    public int getSequenceChildIndex(int sequencePosition) {
        return parent.getSequenceChildIndex(locator, sequencePosition);
    }

    @Override
    public int getSequenceEnd() {
        // Uses the stored sequence-level part, whereas the overload below asks about one child
        // through part.forChild(childIndex).
        return parent.getSequenceEnd(part);
    }

    @Override
    public int getSequenceEnd(int childIndex) {
        return parent.getSequenceEnd(part.forChild(childIndex));
    }

    @Override
    public int getSequencePosition(int childIndex, int alignmentPosition) {
        return parent.getSequencePosition(part.forChild(childIndex), alignmentPosition);
    }

    @Override
    public int getSequenceStart() {
        return parent.getSequenceStart(part);
    }

    @Override
    public int getSequenceStart(int childIndex) {
        return parent.getSequenceStart(part.forChild(childIndex));
    }

    @Override
    public int getStep() {
        return parent.getStep(locator);
    }

    @Override
    public boolean isCovering(int alignmentPosition) {
        // Same split as for start and end: this overload tests the whole sequence, and the next
        // one tests a single child.
        return parent.isCovering(part, alignmentPosition);
    }

    @Override
    public boolean isCovering(int childIndex, int alignmentPosition) {
        return parent.isCovering(part.forChild(childIndex), alignmentPosition);
    }

    @Override
    public boolean knowsAlignmentPositions() {
        return parent.knowsAlignmentPositions(locator);
    }

    @Override
    public String toString() {
        return "DefaultSingleIndexer[parent="+parent+", part="+part+"]";
    }

}
