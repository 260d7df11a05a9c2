/*
 * Builds the drawing block for one sequence of a sequence list. It remembers the sequence's index
 * and the renderer factory, so the sequence node created inside the block refers to the same
 * sequence and factory.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequenceNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.newsequence.drawing.SequenceBlockNode;
import com.zalvevio.plugins.editors.graphics.sequencelist.SequenceListCanvasRendererFactory;

/**
 * Block node for one sequence of a sequence list.
 */
class SequenceListBlockNode extends SequenceBlockNode {

    /**
     * Index of the sequence in the list; it is passed unchanged to the child sequence node.
     */
    private final int sequenceNumber;
    /**
     * Kept so that createSequenceNode can pass the same factory that the superclass received.
     */
    private final SequenceListCanvasRendererFactory canvasRendererFactory;

    SequenceListBlockNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, AbstractSequentialEditorRootNode rootNode, int sequenceNumber, ChildSizeTracker childSizeTracker, SequenceListCanvasRendererFactory canvasRendererFactory) {
        // Identifies the block to the superclass by a SequencePart built from the sequence number
        // and 0.
        super(letterPositionProvider, linePositionProvider, canvasRendererContext, rootNode, SequencePart.valueOf(sequenceNumber, 0), childSizeTracker, canvasRendererFactory);
        this.sequenceNumber = sequenceNumber;
        this.canvasRendererFactory = canvasRendererFactory;
    }

    @Override
    protected AbstractSequenceNode createSequenceNode() {
        // Passes this block as the child's ChildSizeTracker, so the sequence node reports its size
        // to the block that contains it.
        return new SequenceListSequenceNode(letterPositionProvider, linePositionProvider, canvasRendererContext, rootNode, sequenceNumber, this, canvasRendererFactory);
    }
}
