/*
 * Renderer factory contract for sequence lists that adds to the sequential factory the creation of
 * a selection mouse listener bound to a SequenceListRootNode and a linear sequence renderer
 * context.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.plugins.editors.graphics.sequencelist.drawing.SequenceListRootNode;

public interface SequenceListCanvasRendererFactory extends SequentialCanvasRendererFactory {

    RootNodeSelectionMouseInputListener createSequenceListRootNodeSelectionMouseInputListener(SequenceListRootNode rootNode, LinearSequenceTypeCanvasRendererContext canvasRendererContext);
}
