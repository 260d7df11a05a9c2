/*
 * Declares factory methods that build Swing mouse listeners for alignment sequence graph nodes,
 * alignment graph nodes and marks, on top of GraphicsPrinterCanvasRendererFactory. Each listener
 * is tied to one node or mark together with the rendering context it acts in. Both node types have
 * a MouseInputListener variant and a plain MouseListener variant.
 */
package com.zalvevio.api.clc.plugins.editors.graphics;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentGraphNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentSequenceGraphNode;

import java.awt.event.MouseListener;

import javax.swing.event.MouseInputListener;

public interface SequentialCanvasRendererFactory extends GraphicsPrinterCanvasRendererFactory {

    public MouseInputListener createAlignmentSequenceGraphNodeMouseInputListener(AlignmentSequenceGraphNode alignmentSequenceGraphNode, SequenceTypeCanvasRendererContext renderingContext);

    public MouseListener createAlignmentSequenceGraphNodeMouseListener(AlignmentSequenceGraphNode alignmentSequenceGraphNode, SequenceTypeCanvasRendererContext renderingContext);

    /**
     * Unlike the node methods, the mark is given as an int and is paired with a
     * MultiSequenceCanvasRendererContext.
     */
    public MouseInputListener createMarkNodeMouseInputListener(final int mark, MultiSequenceCanvasRendererContext renderingContext);

    public MouseInputListener createAlignmentGraphNodeMouseInputListener(AlignmentGraphNode alignmentGraphNode, SequenceTypeCanvasRendererContext alignmentRenderingContext);

    public MouseListener createAlignmentGraphNodeMouseListener(AlignmentGraphNode alignmentGraphNode, SequenceTypeCanvasRendererContext alignmentRenderingContext);

}
