package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;

import java.awt.Cursor;

/**
 * Basic general implementation of {@link DraggableEndPointInfo}.
 */
public class BasicDraggableEndPointInfo implements DraggableEndPointInfo
{
    /**
     * The anchor fields are final, so a subclass cannot move the anchor or change the cursor once
     * the info is built; only its own extra state can change during a drag.
     */
    private final double anchorY;
    private final ForwardBackwardPosition anchorPosition;
    private final Cursor dragCursor;

    /**
     * @param anchorY The Y-coordinate of the line are being dragged.
     * @param anchorPosition fixed position we are dragging from.
     * @param dragCursor mouse cursor representing the allowed drag operations.
     */
    public BasicDraggableEndPointInfo(double anchorY, ForwardBackwardPosition anchorPosition, Cursor dragCursor)
    {
        this.anchorY = anchorY;
        this.anchorPosition = anchorPosition;
        this.dragCursor = dragCursor;
    }

    /** the Y-coordinate of line are being dragged on. */
    @Override
    public final double getAnchorY()
    {
        return this.anchorY;
    }

    /** fixed position we are dragging from. */
    @Override
    public final ForwardBackwardPosition getAnchorPosition()
    {
        return this.anchorPosition;
    }

    /** mouse cursor associated with the drag operation. */
    @Override
    public final Cursor getDragCursor()
    {
        return this.dragCursor;
    }

    /** A short message suitable as a tooltip describing the operation. */
    @Override
    public String getTooltip()
    {
        // The base supplies no tooltip (null); subclasses that want one override this.
        return null;
    }

    /** A message suitable for explaining what the result of dragging the line. */
    @Override
    public String getMessage()
    {
        // Unlike getTooltip, this base version never returns null.
        return "";
    }
}
