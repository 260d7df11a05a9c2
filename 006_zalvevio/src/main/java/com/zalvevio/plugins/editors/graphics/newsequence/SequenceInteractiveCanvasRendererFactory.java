/*
 * Supplies the mouse listener that lets the user select a sequence root node on an interactive
 * canvas. It builds the listener only when the rendering context is also a sequence editor,
 * because the listener needs the editor, and it rejects read-only contexts with an exception.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

import com.zalvevio.api.clc.plugins.editors.graphics.AbstractSequentialInteractiveCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.plugins.editors.graphics.newsequence.drawing.SequenceInteractiveRootNodeSelectionMouseListener;
import com.zalvevio.plugins.editors.graphics.newsequence.drawing.SequenceRootNode;

public class SequenceInteractiveCanvasRendererFactory extends AbstractSequentialInteractiveCanvasRendererFactory implements SequenceCanvasRendererFactory {

        /**
         * The context is cast to SequenceTypeEditor, so a plain renderer context, such as one used
         * only for display, fails here with an IllegalStateException that names the context class.
         */
        @Override
        public RootNodeSelectionMouseInputListener createSequenceRootNodeSelectionMouseInputListener(SequenceRootNode rootNode, SequenceTypeCanvasRendererContext canvasRendererContext) {
                if (!(canvasRendererContext instanceof SequenceTypeEditor)) {
                        throw new IllegalStateException(String.format("Unable to create an interactive component in a non-editor rendering context (context was [%s])", canvasRendererContext.getClass().getCanonicalName()));
                }
                return new SequenceInteractiveRootNodeSelectionMouseListener(rootNode, (SequenceTypeEditor) canvasRendererContext);
        }
}
