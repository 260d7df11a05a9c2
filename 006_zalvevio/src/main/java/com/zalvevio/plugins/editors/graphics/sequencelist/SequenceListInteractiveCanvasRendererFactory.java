/*
 * Interactive renderer factory for sequence lists; FreeSequenceListEditor hands an instance to its
 * root node, and the selection listener it creates is the interactive sequence list variant.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.api.clc.plugins.editors.graphics.AbstractSequentialInteractiveCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.plugins.editors.graphics.sequencelist.drawing.SequenceListInteractiveRootNodeSelectionMouseInputListener;
import com.zalvevio.plugins.editors.graphics.sequencelist.drawing.SequenceListRootNode;

public class SequenceListInteractiveCanvasRendererFactory extends AbstractSequentialInteractiveCanvasRendererFactory implements SequenceListCanvasRendererFactory {

    @Override
    public RootNodeSelectionMouseInputListener createSequenceListRootNodeSelectionMouseInputListener(SequenceListRootNode rootNode, LinearSequenceTypeCanvasRendererContext canvasRendererContext) {
        // The context is cast to AbstractLinearSequenceTypeEditor, so any other context
        // implementation makes this call throw ClassCastException.
        return new SequenceListInteractiveRootNodeSelectionMouseInputListener(rootNode, (AbstractLinearSequenceTypeEditor) canvasRendererContext);
    }
}
