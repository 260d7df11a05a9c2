/*
 * Builds the layout node for one entry of the sequence list. The index passed in becomes the part
 * key given to the superclass, paired with 0, and is also stored so that createBlock can build the
 * matching single block.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.alignment.AbstractAlignmentLayout;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;
import com.zalvevio.plugins.editors.graphics.newsequence.SequenceLayoutNode;

/**
 * A composite of the {@link SingleSequenceBlock} corresponding to the
 * given index in the sequence list.
 */
class SequencePartBlock extends SequenceLayoutNode {

    /**
     * Index into the sequence list, kept here because the superclass receives it only inside a
     * SequencePart.
     */
    private final int partIndex;

    SequencePartBlock(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, AbstractLinearSequenceTypeEditor editor, AlignmentDrawingNode layoutOwner, int index, ChildSizeTracker parent) {
        super(letterPositionProvider,linePositionProvider,editor,layoutOwner,SequencePart.valueOf(index,0),parent);
        partIndex = index;
    }

    @Override
    protected AbstractAlignmentLayout createBlock() {
        // The new block gets the same index and this node as its size-tracking parent.
        return new SingleSequenceBlock(letterPositionProvider, linePositionProvider, editor, layoutOwner,partIndex, this);
    }

}
