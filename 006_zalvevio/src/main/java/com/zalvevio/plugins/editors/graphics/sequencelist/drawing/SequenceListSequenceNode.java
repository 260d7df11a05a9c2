/*
 * Draws one sequence of a sequence list inside its SequenceListBlockNode. It keeps the sequence's
 * list index so that the selection overlay can be built from that sequence's own selection. The
 * root node must be a SequenceListRootNode, or getSelectionInfoProvider fails on its cast.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequenceNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.FeatureInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequence.features.SequenceSelectionFeatureProvider;
import com.zalvevio.plugins.editors.graphics.sequencelist.SequenceListCanvasRendererFactory;

/**
 * Sequence node for one sequence of a sequence list.
 */
class SequenceListSequenceNode extends AbstractSequenceNode {

    /**
     * Same index as the enclosing block's; it picks the sequence out of the root node's list.
     */
    private final int sequenceNumber;

    SequenceListSequenceNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, AbstractSequentialEditorRootNode rootNode, int sequenceNumber, ChildSizeTracker childSizeTracker, SequenceListCanvasRendererFactory canvasRendererFactory) {
        // Identifies the node to the superclass by a SequencePart made from the sequence number
        // and 0, matching the enclosing block.
        super(letterPositionProvider, linePositionProvider, canvasRendererContext, rootNode, SequencePart.valueOf(sequenceNumber, 0), childSizeTracker, canvasRendererFactory);
        this.sequenceNumber = sequenceNumber;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    protected FeatureInfoProvider getSelectionInfoProvider(AbstractSequentialEditorRootNode rootNode) {
        // Builds the selection feature provider from the sequence at this node's index in the root
        // node's sequence list.
        return new SequenceSelectionFeatureProvider(((SequenceListRootNode) rootNode).getSequenceList().getSequence(getSequenceNumber()));
    }
}
