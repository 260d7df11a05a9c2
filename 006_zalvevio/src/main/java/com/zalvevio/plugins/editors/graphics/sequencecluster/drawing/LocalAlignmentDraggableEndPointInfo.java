package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;

import java.awt.Cursor;

/**
 * Basic {@link DraggableEndPointInfo} for a local alignment start and stop.
 */
final class LocalAlignmentDraggableEndPointInfo extends BasicDraggableEndPointInfo
{

    /**
     * Both regions are held in the unwrapped form from unwrapAlignmentEndPointRange, so equals()
     * between them is meaningful.
     */
    private final DoubleInt oldAlignmentRegion;
    private final boolean isAlignmentStart;
    private DoubleInt newAlignmentRegion;
    /**
     * This stays null until the dragger sets it, so getMessage can return null before the first
     * drag update.
     */
    private String message;

    /**
     * @param anchorY the Y coordinate to be used as a fixed position for the dragger.
     * @param anchorPosition the alignment position to use as a fixed position for the dragger.
     * @param dragCursor @see BasicDraggableEndPointInfo.
     * @param isAlignmentStart whether the dragged end point is the start of the aligned region.
     * @param oldAlignmentRegion The unwrapped aligned begin and end position recorded in a double int.
     */
    LocalAlignmentDraggableEndPointInfo(double anchorY, ForwardBackwardPosition anchorPosition, Cursor dragCursor, boolean isAlignmentStart, DoubleInt oldAlignmentRegion)
    {
        super(anchorY, anchorPosition, dragCursor);
        this.isAlignmentStart = isAlignmentStart;
        this.oldAlignmentRegion = oldAlignmentRegion;
        // The new region starts equal to the old one, so a drag that is never accepted ends in no
        // change at dragFinished.
        this.newAlignmentRegion = oldAlignmentRegion;
    }

    public boolean isAlignmentStart()
    {
        return this.isAlignmentStart;
    }

    public DoubleInt getOldAlignmentRegion()
    {
        return this.oldAlignmentRegion;
    }

    public DoubleInt getNewAlignmentRegion()
    {
        return newAlignmentRegion;
    }

    /**
     * The dragger calls this only for ranges the facade accepts, so a rejected position keeps the
     * last accepted region.
     */
    public void setNewAlignmentRegion(DoubleInt newAlignmentRegion)
    {
        this.newAlignmentRegion = newAlignmentRegion;
    }

    /** @return the read this end point belongs to. */
    public SequencePart getSequencePart()
    {
        // The dragger builds the anchor with the same AlignmentPosition for both directions, so
        // backwardPos and forwardPos give the same read.
        return this.getAnchorPosition().backwardPos.part();
    }

    @Override
    public String getTooltip()
    {
        return "Drag left or right to change local alignment " + (this.isAlignmentStart ? "start" : "end") + " position";
    }

    @Override
    public String getMessage()
    {
        return this.message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
