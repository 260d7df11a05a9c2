/*
 * Root node of a sequence editor view: gives access to the rendering context, maps mouse events to
 * sequence positions and ranges, edits the selection, and converts a position plus offset to a
 * coordinate.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;

import java.awt.event.MouseEvent;
import java.util.Optional;

public interface SequenceTypeEditorRootNode {

    public SequenceTypeCanvasRendererContext getCanvasRendererContext();

    public void clearSelection();

    public ForwardBackwardPosition getForwardBackwardPosition(MouseEvent event);

    public MousePositionRange getPositionRangeAt(MouseEvent event);

    public void addSelectionRegion(ForwardBackwardPosition region);

    /**
     * The result is an Optional, so callers must handle an empty value.
     */
    public Optional<Double> getCoordinate(int position, double offset);

}
