/*
 * Immutable description of the positions under the mouse in one child sequence of an editor,
 * together with the strand and render direction they apply to. The public constructors fill in an
 * undefined strand, no direction, or one position used as both ends. They all pass through a
 * private constructor that rejects sequence parts that are not children. getSequenceRange converts
 * alignment coordinates into the sequence's own coordinates, and asInterval and asRegion turn the
 * span into interval objects. The contains methods test positions, treating an undefined strand
 * and no direction as wildcards.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.drawing;

import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.STRAND_UNDEFINED;
import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition.DIRECTION_BACKWARD;
import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition.DIRECTION_FORWARD;
import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition.DIRECTION_NO;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition.RenderPositionDirection;

/**
 * Information about where the mouse points to in a sequence editor.
 *
 */
public final class MousePositionRange {
    private final RootDrawingNode rootNode;
    private final SequencePart sequencePart;
    private final Strand strand;
    private final int firstPos, lastPos;
    private final RenderPositionDirection direction;

    /**
     * Create a MousePositionRange based on no strand, no direction and given
     * first and last positions.
     */
    public MousePositionRange(RootDrawingNode rootNode, SequencePart sequencePart, int firstPos, int lastPos) {
        this(rootNode, sequencePart, STRAND_UNDEFINED, firstPos, lastPos, DIRECTION_NO);
    }

    /**
     * Create a MousePositionRange based on a given strand, no direction and
     * given first and last positions.
     */
    public MousePositionRange(RootDrawingNode rootNode, SequencePart sequencePart, Strand strand, int firstPos, int lastPos) {
        this(rootNode, sequencePart, strand, firstPos, lastPos, DIRECTION_NO);
    }

    /**
     * Create a MousePositionRange based on a given strand, a given direction
     * and a given position both as firstPos and lastPos.
     */
    public MousePositionRange(RootDrawingNode rootNode, SequencePart sequencePart, Strand strand, int pos,
            RenderPositionDirection direction) {
        this(rootNode, sequencePart, strand, pos, pos, direction);
    }

    /**
     * Create a MousePositionRange based on a given direction, no strand
     * and a given position both as firstPos and lastPos.
     */
    public MousePositionRange(RootDrawingNode rootNode, SequencePart sequencePart, int pos, RenderPositionDirection direction) {
        this(rootNode, sequencePart, STRAND_UNDEFINED, pos, pos, direction);
    }
    
    private MousePositionRange(RootDrawingNode rootNode, SequencePart sequencePart, Strand strand, int firstPos, int lastPos,
            RenderPositionDirection direction) {
        // Checked before any field is set, so a part that is not a child never produces an
        // instance.
        if (!sequencePart.isChild()) {
            throw new IllegalArgumentException("Cannot create MousePositionRange without specifying a sequence child");
        }
        this.rootNode = rootNode;
        this.sequencePart = sequencePart;
        this.firstPos = firstPos;
        this.lastPos = lastPos;
        this.strand = strand;
        this.direction = direction;
    }
    
    /**
     * Returns null when the range lies wholly outside the start-to-end span the multi indexer
     * reports for this sequence; otherwise it builds a new range with both ends converted through
     * an indexer for this part, keeping strand and direction.
     */
    public MousePositionRange getSequenceRange(MultiIndexer multiIndexer) {
        if (multiIndexer.getSequenceEnd(sequencePart) < firstPos) {
            return null;
        }

        if (lastPos < multiIndexer.getSequenceStart(sequencePart)) {
            return null;
        }
        
        BasicIndexer indexer = new DefaultBasicIndexer(multiIndexer, sequencePart);
        return new MousePositionRange(
                rootNode, sequencePart, strand, 
                RegionTools.convertFromAlignmentCoordinates(firstPos, indexer), 
                RegionTools.convertFromAlignmentCoordinates(lastPos, indexer),
                direction);
    }

    public RootDrawingNode getRootDrawingNode() {
        return rootNode;
    }
    
    public SequencePart getSequencePart() {
        return sequencePart;
    }

    /**
     * Return the SequenceLocator for the encapsulated SequencePart.
     */
    public SequenceLocator locator() {
        return sequencePart.locator();
    }

    public Strand getStrand() {
        return strand;
    }
    
    public int getFirstPos() {
        return firstPos;
    }

    public int getLastPos() {
        return lastPos;
    }

    public Interval asInterval() {
        // Ends exactly one apart, such as 5 and 6, give a SimpleInterval; any other pair,
        // including equal ends such as 5 and 5, gives a BetweenInterval.
        if (firstPos == lastPos - 1) {
            return new SimpleInterval(firstPos, lastPos, strand);
        } else {
            return new BetweenInterval(firstPos, lastPos, strand);
        }
    }
    
    public Region asRegion() {
        return new Region(asInterval());
    }
    
    public RenderPositionDirection getDirection() {
        return direction;
    }
    
    /**
     * Both ends are inclusive, and an undefined strand or no direction on either side matches
     * anything; for example, a range 10 to 12 with undefined strand and no direction contains
     * position 12 forward on any strand.
     */
    public boolean containsPosition(Strand strand, int position, RenderPositionDirection direction) {
        return (strand == STRAND_UNDEFINED || this.strand == STRAND_UNDEFINED || strand == this.strand)
                && firstPos <= position && position <= lastPos
                && (direction == DIRECTION_NO || this.direction == DIRECTION_NO || direction == this.direction);
    }

    /**
     * Tests the interval's smallest first position as a forward position, so a range restricted to
     * the backward direction never contains it.
     */
    public boolean containsFirstPosition(Interval interval) {
        return containsPosition(
                interval.getStrand(), interval.getFirstPos().getMin(),
                DIRECTION_FORWARD);
    }

    /**
     * Mirrors containsFirstPosition with the interval's largest last position as a backward
     * position, so a forward-only range never contains it.
     */
    public boolean containsLastPosition(Interval interval) {
        return containsPosition(
                interval.getStrand(), interval.getLastPos().getMax(),
                DIRECTION_BACKWARD);
    }

    @Override
    public String toString() {
        return "MousePositionRange[" + sequencePart + ", " + strand + ", " + firstPos + ", " + lastPos + ", " + direction
                + "]";
    }
    
}
