package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;

import java.awt.Cursor;

/**
 * Represent details of a draggable endpoint object.
 */
public interface DraggableEndPointInfo
{
    /** the Y-coordinate of line are being dragged on. */
    double getAnchorY();

    /** fixed position we are dragging from. */
    ForwardBackwardPosition getAnchorPosition();

    /** mouse cursor associated with the drag operation. */
    Cursor getDragCursor();

    /** A short message suitable as a tooltip describing the operation. */
    String getTooltip();

    /** A message suitable for explaining what the result of dragging the line. */
    String getMessage();
}
