/*
 * Declares factories for the mouse draggers and the root-node selection listener of an alignment
 * canvas. The interactive implementation builds handlers bound to an editor, while the
 * non-interactive one returns inert handlers, so the caller chooses behaviour by passing one
 * factory or the other.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.graphics.util.PositionMouseDragger;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.plugins.editors.graphics.alignment.drawing.AlignmentRootNode;
import com.zalvevio.plugins.editors.graphics.alignment.drawing.ProgeneAlignmentRootNode;

public interface AlignmentCanvasRendererFactory extends SequentialCanvasRendererFactory {
    /**
     * The interactive implementation passes nodeIsListener through unchanged, and the
     * non-interactive one ignores it.
     */
    PositionMouseDragger createAlignmentSequencePositionMouseDragger(ProgeneAlignmentRootNode alignmentRootNode, AlignmentCanvasRendererContext canvasRendererContext, boolean nodeIsListener );
    PositionMouseDragger createAlignmentSelectionPositionMouseDragger(ProgeneAlignmentRootNode alignmentRootNode, AlignmentCanvasRendererContext canvasRendererContext, boolean nodeIsListener );
    RootNodeSelectionMouseInputListener createAlignmentRootNodeSelectionMouseInputListener(AlignmentRootNode rootNode, AlignmentCanvasRendererContext canvasRendererContext);
}
