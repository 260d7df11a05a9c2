/*
 * Extends the sequential renderer factory with one hook that builds the mouse listener for
 * selection on a sequence root node, given that node and the renderer context it draws for.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.plugins.editors.graphics.newsequence.drawing.SequenceRootNode;

public interface SequenceCanvasRendererFactory extends SequentialCanvasRendererFactory {
	public RootNodeSelectionMouseInputListener createSequenceRootNodeSelectionMouseInputListener(
			SequenceRootNode rootNode, SequenceTypeCanvasRendererContext rendererContext);
}
