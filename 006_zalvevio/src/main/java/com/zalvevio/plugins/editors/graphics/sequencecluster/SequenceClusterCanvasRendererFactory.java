/*
 * Builds the mouse, search and end-point handlers that a sequence cluster root node needs for a
 * given rendering context. The interactive implementation returns working handlers bound to an
 * editor. The non-interactive implementation returns inert handlers that ignore both the node and
 * the context.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.graphics.util.PositionMouseDragger;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySearchListener;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.SequenceClusterRootNode;

public interface SequenceClusterCanvasRendererFactory extends SequentialCanvasRendererFactory {

    /**
     * nodeIsListener is passed through to the interactive dragger; the non-interactive factory
     * ignores it.
     */
    public PositionMouseDragger createSequenceClusterRootNodePositionMouseDragger(SequenceClusterRootNode rootNode, SequenceClusterCanvasRendererContext canvasRendererContext, boolean nodeIsListener);

    public AssemblySearchListener createSequenceClusterAssemblySearchListener(SequenceClusterRootNode rootNode, SequenceClusterCanvasRendererContext canvasRendererContext);

    public RootNodeSelectionMouseInputListener createSequenceClusterRootNodeSelectionMouseInputListener(SequenceClusterRootNode rootNode, SequenceClusterCanvasRendererContext canvasRendererContext);

    /**
     * The returned dragger also offers cancelDrag, so a drag of alignment ends can be abandoned
     * from outside the mouse events.
     */
    public SequenceTypeEndPointDragger createLocalAlignmentEndsMouseListener(SequenceClusterRootNode rootNode, SequenceClusterCanvasRendererContext canvasRendererContext);
}
