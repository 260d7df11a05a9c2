/*
 * Implements the circular factory for interactive use. Both methods accept the context only when
 * it is a SequenceTypeEditor and otherwise throw IllegalStateException naming the context's class.
 * Each check comes before a cast to SequenceTypeEditor when the interactive listener is built, so
 * the check is what keeps that cast from failing.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.plugins.editors.graphics.AbstractSequentialInteractiveCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoListener;
import com.zalvevio.plugins.editors.graphics.circular.drawing.CircularRootNode;
import com.zalvevio.plugins.editors.graphics.circular.drawing.CircularSequenceInteractiveInfoListener;
import com.zalvevio.plugins.editors.graphics.circular.drawing.CircularSequenceInteractiveRootNodeSelectionMouseInputListener;

import javax.swing.event.MouseInputListener;

public class CircularSequenceInteractiveCanvasRendererFactory extends AbstractSequentialInteractiveCanvasRendererFactory implements CircularSequenceCanvasRendererFactory{

    @Override
    public MouseInputListener createCircularSequenceRootNodeSelectionMouseInputListener(CircularRootNode rootNode, SequenceTypeCanvasRendererContext editorModelHost) {
        // Any context that is not a SequenceTypeEditor, such as a non-editor rendering context, is
        // rejected before the cast below.
        if(!(editorModelHost instanceof SequenceTypeEditor)){
            throw new IllegalStateException(String.format("Unable to create an interactive component in a non-editor rendering context (context was [%s])",
                    editorModelHost.getClass().getCanonicalName()));
        }
        return new CircularSequenceInteractiveRootNodeSelectionMouseInputListener(rootNode, (SequenceTypeEditor) editorModelHost);
    }

    @Override
    public SequenceInfoListener createCircularSequenceInfoListener(CircularRootNode rootNode, SequenceTypeCanvasRendererContext editorModelHost) {
        // Same guard as the selection listener; the returned info listener is built from the node
        // and the editor.
        if(!(editorModelHost instanceof SequenceTypeEditor)) {
            throw new IllegalStateException(String.format("Unable to create an interactive component in a non-editor rendering context (context was [%s])",
                    editorModelHost.getClass().getCanonicalName()));
        }
        return new CircularSequenceInteractiveInfoListener(rootNode, (SequenceTypeEditor) editorModelHost);
    }
}
