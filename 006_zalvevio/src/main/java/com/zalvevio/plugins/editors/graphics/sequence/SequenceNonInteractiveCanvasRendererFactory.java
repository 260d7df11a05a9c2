/*
 * Renderer factory for drawing sequences non-interactively. It reuses the sequential
 * non-interactive factory and adds the sequence-specific hook for the root-node selection mouse
 * listener. That hook ignores the root node and context it receives and always returns a new
 * non-interactive listener.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.plugins.editors.graphics.NonInteractiveRootNodeSelectionMouseInputListener;
import com.zalvevio.plugins.editors.graphics.SequentialNonInteractiveCanvasRendererFactory;
import com.zalvevio.plugins.editors.graphics.newsequence.SequenceCanvasRendererFactory;
import com.zalvevio.plugins.editors.graphics.newsequence.drawing.SequenceRootNode;

public class SequenceNonInteractiveCanvasRendererFactory
    extends SequentialNonInteractiveCanvasRendererFactory
    implements SequenceCanvasRendererFactory {

  @Override
  public RootNodeSelectionMouseInputListener createSequenceRootNodeSelectionMouseInputListener(
      SequenceRootNode rootNode,
      SequenceTypeCanvasRendererContext canvasRendererContext) {

    return new NonInteractiveRootNodeSelectionMouseInputListener();
  }
}
