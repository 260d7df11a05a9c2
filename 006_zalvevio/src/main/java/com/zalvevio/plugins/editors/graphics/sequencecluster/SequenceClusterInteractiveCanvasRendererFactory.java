/*
 * Creates the editing handlers for a sequence cluster root node: position dragging, assembly
 * search, root-node selection and dragging of local alignment ends. Every method first requires
 * the rendering context to be a SequenceTypeEditor. If it is not, the method throws
 * IllegalStateException with the context's class name. Otherwise it casts the context to
 * SequenceClusterEditor and passes it to the handler together with the root node.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.graphics.util.PositionMouseDragger;
import com.zalvevio.api.clc.plugins.editors.graphics.AbstractSequentialInteractiveCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySearchListener;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.LocalAlignmentInteractiveEndsPointDragger;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.SequenceClusterInteractiveAssemblySearchListener;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.SequenceClusterInteractiveRootNodePositionMouseDragger;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.SequenceClusterInteractiveRootNodeSelectionMouseInputListener;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.SequenceClusterRootNode;

public class SequenceClusterInteractiveCanvasRendererFactory
        extends AbstractSequentialInteractiveCanvasRendererFactory
        implements SequenceClusterCanvasRendererFactory {


    /**
     * Builds the dragger that moves the root node's position. nodeIsListener is handed to the
     * dragger unchanged.
     */
    @Override
    public PositionMouseDragger createSequenceClusterRootNodePositionMouseDragger(SequenceClusterRootNode rootNode, SequenceClusterCanvasRendererContext canvasRendererContext, boolean nodeIsListener) {
        if (!(canvasRendererContext instanceof SequenceTypeEditor)) {
            // A null context fails the instanceof test, so getClass() here then throws
            // NullPointerException instead of the intended IllegalStateException.
            throw new IllegalStateException(String.format("Unable to create an interactive component in a non-editor rendering context (context was [%s])", canvasRendererContext.getClass().getCanonicalName()));
        }
        return new SequenceClusterInteractiveRootNodePositionMouseDragger(rootNode, (SequenceClusterEditor) canvasRendererContext, nodeIsListener);
    }

    /**
     * Builds the listener that reacts to assembly searches for this root node.
     */
    @Override
    public AssemblySearchListener createSequenceClusterAssemblySearchListener(SequenceClusterRootNode rootNode, SequenceClusterCanvasRendererContext canvasRendererContext) {
        if (!(canvasRendererContext instanceof SequenceTypeEditor)) {
            throw new IllegalStateException(String.format("Unable to create an interactive component in a non-editor rendering context (context was [%s])", canvasRendererContext.getClass().getCanonicalName()));
        }
        return new SequenceClusterInteractiveAssemblySearchListener(rootNode, (SequenceClusterEditor) canvasRendererContext);
    }

    /**
     * Builds the mouse listener that handles selection on the root node.
     */
    @Override
    public RootNodeSelectionMouseInputListener createSequenceClusterRootNodeSelectionMouseInputListener(SequenceClusterRootNode rootNode, SequenceClusterCanvasRendererContext canvasRendererContext) {
        if (!(canvasRendererContext instanceof SequenceTypeEditor)) {
            throw new IllegalStateException(String.format("Unable to create an interactive component in a non-editor rendering context (context was [%s])", canvasRendererContext.getClass().getCanonicalName()));
        }
        return new SequenceClusterInteractiveRootNodeSelectionMouseInputListener(rootNode, (SequenceClusterEditor) canvasRendererContext);
    }

    /**
     * Builds the dragger that moves the ends of local alignments. The context is bound as a
     * SequenceClusterEditor, the same as in the other three methods.
     */
    @Override
    public SequenceTypeEndPointDragger createLocalAlignmentEndsMouseListener(SequenceClusterRootNode rootNode, SequenceClusterCanvasRendererContext canvasRendererContext) {
        if (!(canvasRendererContext instanceof SequenceTypeEditor)) {
            throw new IllegalStateException(String.format("Unable to create an interactive component in a non-editor rendering context (context was [%s])", canvasRendererContext.getClass().getCanonicalName()));
        }
        return new LocalAlignmentInteractiveEndsPointDragger(rootNode, (SequenceClusterEditor) canvasRendererContext);
    }
}
