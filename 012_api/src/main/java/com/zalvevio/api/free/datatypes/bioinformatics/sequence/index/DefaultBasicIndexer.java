/*
 * Views a single child of one sequence in an alignment by forwarding every query to a
 * SingleIndexer for the whole sequence, adding its childIndex where the answer depends on the
 * child. It is built either from a MultiIndexer plus a part that names a child, which wraps the
 * MultiIndexer in a DefaultSingleIndexer, or directly around an existing SingleIndexer.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public final class DefaultBasicIndexer implements BasicIndexer {
    
    private final SingleIndexer parent;
    private final int           childIndex;

    
    public DefaultBasicIndexer(MultiIndexer grandParent, SequencePart sequencePart) {
        // The part must name a child, because the child index is read from it just below.
        if (!sequencePart.isChild()) {
            throw new IllegalArgumentException("Cannot create BasicIndexer without specifying child sequence");
        }
        this.parent     = new DefaultSingleIndexer(grandParent, sequencePart);
        this.childIndex = sequencePart.childIndex();
    }
    
    public DefaultBasicIndexer(MultiIndexer grandParent, SequenceLocator sequenceLocator, int childIndex) {
        this(grandParent, SequencePart.valueOf(sequenceLocator, childIndex));
    }
    
    public DefaultBasicIndexer(SingleIndexer parent, int childIndex) {
        this.parent     = parent;
        this.childIndex = childIndex;
    }

    @Override
    public boolean isCircular() {
        return parent.isCircular();
    }
    
    @Override
    public DefaultBasicIndexer getConcurrentInstance() {
        SingleIndexer newParent = parent.getConcurrentInstance();
        // If the parent returns itself as its concurrent instance, this object is returned too;
        // otherwise the new parent is wrapped with the same child index.
        return parent == newParent ? this : new DefaultBasicIndexer(newParent, childIndex);
    }

    // BasicIndexer
    
    @Override
    public int getAlignmentPosition(int sequencePosition, boolean isFirst) {
        // No child index is passed, so the result is the same as for the whole sequence.
        return parent.getAlignmentPosition(sequencePosition, isFirst);
    }
    
    @Override
    public BasicSequence getBasicSequence() {
        return parent.getBasicSequence();
    }

    @Override
    public int getChildEnd() {
        // Child i spans from separator i to separator i + 1, so for childIndex 2 the start is
        // separator 2 and the end is separator 3.
        return parent.getSequenceChildSeparator(childIndex + 1);
    }

    @Override
    public int getChildStart() {
        return parent.getSequenceChildSeparator(childIndex);
    }

    @Override
    public int getLength() {
        // This is the parent's length and does not depend on which child is viewed; the selection
        // and the step below behave the same way.
        return parent.getLength();
    }

    @Override
    public Region getSelection() {
        return parent.getSelection();
    }
    
    @Override
    public int getSequenceEnd() {
        return parent.getSequenceEnd(childIndex);
    }

    @Override
    public int getSequencePosition(int alignmentPosition) {
        return parent.getSequencePosition(childIndex, alignmentPosition);
    }

    @Override
    public int getSequenceStart() {
        return parent.getSequenceStart(childIndex);
    }

    @Override
    public int getStep() {
        return parent.getStep();
    }

    @Override
    public boolean isCovering(int alignmentPosition) {
        return parent.isCovering(childIndex, alignmentPosition);
    }

    @Override
    public boolean knowsAlignmentPositions() {
        return parent.knowsAlignmentPositions();
    }

    @Override
    public Sequence getSequence() {
        return parent.getSequence();
    }

    
    @Override
    public String toString() {
        return "DefaultBasicIndexer[parent="+parent+", childIndex="+childIndex+"]";
    }

}
