/*
 * Supplies inert mouse handlers for alignments drawn without an editor, as the graphics export
 * plugin does. Every method ignores its arguments, so it performs no editor type check, accepts
 * any context including null, and returns a new handler on each call.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.graphics.util.PositionMouseDragger;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.plugins.editors.graphics.NonInteractivePositionMouseDragger;
import com.zalvevio.plugins.editors.graphics.NonInteractiveRootNodeSelectionMouseInputListener;
import com.zalvevio.plugins.editors.graphics.SequentialNonInteractiveCanvasRendererFactory;
import com.zalvevio.plugins.editors.graphics.alignment.drawing.AlignmentRootNode;
import com.zalvevio.plugins.editors.graphics.alignment.drawing.ProgeneAlignmentRootNode;

public class AlignmentNonInteractiveCanvasRendererFactory extends SequentialNonInteractiveCanvasRendererFactory implements AlignmentCanvasRendererFactory {

    @Override
    public PositionMouseDragger createAlignmentSequencePositionMouseDragger(ProgeneAlignmentRootNode alignmentRootNode, AlignmentCanvasRendererContext canvasRendererContext, boolean nodeIsListener) {
        // The sequence and selection methods both return this same kind of dragger, so the two
        // cannot be told apart.
        return new NonInteractivePositionMouseDragger();
    }

    @Override
    public PositionMouseDragger createAlignmentSelectionPositionMouseDragger(ProgeneAlignmentRootNode alignmentRootNode, AlignmentCanvasRendererContext canvasRendererContext, boolean nodeIsListener) {
        return new NonInteractivePositionMouseDragger();
    }

    @Override
    public RootNodeSelectionMouseInputListener createAlignmentRootNodeSelectionMouseInputListener(AlignmentRootNode rootNode, AlignmentCanvasRendererContext canvasRendererContext) {
        // Built with no arguments, so the listener holds no link to the root node or the context.
        return new NonInteractiveRootNodeSelectionMouseInputListener();
    }
}
