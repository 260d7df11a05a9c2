/*
 * Builds the mouse handlers for an alignment shown in a live editor. Each of the three factory
 * methods checks that the renderer context is an AlignmentEditor and otherwise throws
 * IllegalStateException naming the context's class. It then passes the root node and the context
 * cast to the editor to a matching interactive handler, and the two draggers also receive the
 * nodeIsListener flag.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.graphics.util.PositionMouseDragger;
import com.zalvevio.api.clc.plugins.editors.graphics.AbstractSequentialInteractiveCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.plugins.editors.graphics.alignment.drawing.AlignmentInteractiveRootNodeSelectionMouseInputListener;
import com.zalvevio.plugins.editors.graphics.alignment.drawing.AlignmentInteractiveSelectionPositionMouseDragger;
import com.zalvevio.plugins.editors.graphics.alignment.drawing.AlignmentInteractiveSequencePositionMouseDragger;
import com.zalvevio.plugins.editors.graphics.alignment.drawing.AlignmentRootNode;
import com.zalvevio.plugins.editors.graphics.alignment.drawing.ProgeneAlignmentRootNode;

public class AlignmentInteractiveCanvasRendererFactory extends AbstractSequentialInteractiveCanvasRendererFactory implements AlignmentCanvasRendererFactory {

    @Override
    public PositionMouseDragger createAlignmentSequencePositionMouseDragger(ProgeneAlignmentRootNode rootNode, AlignmentCanvasRendererContext canvasRendererContext, boolean nodeIsListener) {
        // Contexts that are not editors fail here rather than at the cast below, with their class
        // name in the message; callers without an editor need the non-interactive factory.
        if(!(canvasRendererContext instanceof AlignmentEditor)) {
            throw new IllegalStateException(String.format("Unable to create an interactive component in a non-editor rendering context (context was [%s])", canvasRendererContext.getClass().getCanonicalName()));
        }

        // Receives the same root node, context and flag as the selection dragger below; only the
        // handler class differs.
        return new AlignmentInteractiveSequencePositionMouseDragger(rootNode, (AlignmentEditor) canvasRendererContext, nodeIsListener );
    }

    @Override
    public PositionMouseDragger createAlignmentSelectionPositionMouseDragger(ProgeneAlignmentRootNode rootNode, AlignmentCanvasRendererContext canvasRendererContext, boolean nodeIsListener) {
        if(!(canvasRendererContext instanceof AlignmentEditor)) {
            throw new IllegalStateException(String.format("Unable to create an interactive component in a non-editor rendering context (context was [%s])", canvasRendererContext.getClass().getCanonicalName()));
        }

        return new AlignmentInteractiveSelectionPositionMouseDragger(rootNode, (AlignmentEditor) canvasRendererContext, nodeIsListener );
    }

    @Override
    public RootNodeSelectionMouseInputListener createAlignmentRootNodeSelectionMouseInputListener(AlignmentRootNode rootNode, AlignmentCanvasRendererContext canvasRendererContext) {
        if(!(canvasRendererContext instanceof AlignmentEditor)) {
            throw new IllegalStateException(String.format("Unable to create an interactive component in a non-editor rendering context (context was [%s])", canvasRendererContext.getClass().getCanonicalName()));
        }

        // The listener takes an AlignmentRootNode rather than the Progene root node, and it has no
        // nodeIsListener flag.
        return new AlignmentInteractiveRootNodeSelectionMouseInputListener(rootNode, (AlignmentEditor) canvasRendererContext);
    }
}
