/*
 * Supplies inert handlers for a sequence cluster root node when it is drawn without interaction.
 * Each method ignores its root node and context arguments and returns a new no-op object of the
 * matching type. Unlike the interactive factory, it never checks the context type and never throws
 * for one.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.graphics.util.PositionMouseDragger;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySearchListener;
import com.zalvevio.plugins.editors.graphics.NonInteractivePositionMouseDragger;
import com.zalvevio.plugins.editors.graphics.NonInteractiveRootNodeSelectionMouseInputListener;
import com.zalvevio.plugins.editors.graphics.NonInteractiveSequenceTypeEndPointDragger;
import com.zalvevio.plugins.editors.graphics.SequentialNonInteractiveCanvasRendererFactory;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.SequenceClusterNonInteractiveAssemblySearchListener;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.SequenceClusterRootNode;

public class SequenceClusterNonInteractiveCanvasRendererFactory
    extends SequentialNonInteractiveCanvasRendererFactory
    implements SequenceClusterCanvasRendererFactory {


    /**
     * Returns a new dragger on every call. The nodeIsListener flag has no effect here.
     */
    @Override
    public PositionMouseDragger createSequenceClusterRootNodePositionMouseDragger(SequenceClusterRootNode rootNode, SequenceClusterCanvasRendererContext canvasRendererContext, boolean nodeIsListener) {
        return new NonInteractivePositionMouseDragger();
    }

    @Override
    public AssemblySearchListener createSequenceClusterAssemblySearchListener(SequenceClusterRootNode rootNode, SequenceClusterCanvasRendererContext canvasRendererContext) {
        // This listener is created without the root node or context, so it cannot react to
        // searches on this node.
        return new SequenceClusterNonInteractiveAssemblySearchListener();
    }

    @Override
    public RootNodeSelectionMouseInputListener createSequenceClusterRootNodeSelectionMouseInputListener(SequenceClusterRootNode rootNode, SequenceClusterCanvasRendererContext canvasRendererContext) {
        // Returns a new selection listener that is not bound to the root node.
        return new NonInteractiveRootNodeSelectionMouseInputListener();
    }

    /**
     * Its cancelDrag is part of the no-op end-point dragger contract, which matters only for the
     * interactive variant.
     */
    @Override
    public SequenceTypeEndPointDragger createLocalAlignmentEndsMouseListener(SequenceClusterRootNode rootNode, SequenceClusterCanvasRendererContext canvasRendererContext) {
        return new NonInteractiveSequenceTypeEndPointDragger();
    }

}
