/*
 * Renderer factory that hands out mouse listeners doing nothing for alignment sequence nodes,
 * alignment graph nodes and mark nodes, and inherits everything else from
 * GraphicsPrinterNonInteractiveCanvasRendererFactory. Each call builds a new anonymous adapter
 * with no overridden methods, so every mouse event is ignored and the node, index and context
 * arguments are never read.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentGraphNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentSequenceGraphNode;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class SequentialNonInteractiveCanvasRendererFactory extends GraphicsPrinterNonInteractiveCanvasRendererFactory implements SequentialCanvasRendererFactory {
    @Override
    public MouseInputListener createAlignmentSequenceGraphNodeMouseInputListener(AlignmentSequenceGraphNode node, SequenceTypeCanvasRendererContext canvasRendererContext) {
        return new MouseInputAdapter() {
        };
    }

    @Override
    public MouseListener createAlignmentSequenceGraphNodeMouseListener(AlignmentSequenceGraphNode node, SequenceTypeCanvasRendererContext canvasRendererContext) {
        return new MouseAdapter() {
        };
    }

    @Override
    public MouseInputListener createMarkNodeMouseInputListener(int index, MultiSequenceCanvasRendererContext canvasRendererContext) {
        return new MouseInputAdapter() {
        };
    }

    @Override
    public MouseInputListener createAlignmentGraphNodeMouseInputListener(AlignmentGraphNode alignmentGraphNode, SequenceTypeCanvasRendererContext canvasRendererContext) {
        return new MouseInputAdapter() {
        };
    }

    @Override
    public MouseListener createAlignmentGraphNodeMouseListener(AlignmentGraphNode alignmentGraphNode, SequenceTypeCanvasRendererContext canvasRendererContext) {
        // Returns a MouseInputAdapter, which also satisfies MouseListener, where the sequence-node
        // variant uses a plain MouseAdapter.
        return new MouseInputAdapter() {
        };
    }
}
