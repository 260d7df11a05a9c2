/*
 * Lays out one sequence of the list as an alignment-style block whose features come from that
 * sequence's selection. The stored index picks the sequence both for the part key and for the
 * feature source.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.alignment.AbstractAlignmentLayout;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;
import com.zalvevio.plugins.editors.graphics.sequence.FeatureProvider;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceSelectionFeatureSource;

class SingleSequenceBlock extends AbstractAlignmentLayout {

    private final int partIndex;

    SingleSequenceBlock(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, AbstractLinearSequenceTypeEditor editor, AlignmentDrawingNode layoutOwner,int partIndex, ChildSizeTracker parent) {
        super(letterPositionProvider,linePositionProvider,editor,layoutOwner,SequencePart.valueOf(partIndex,0),parent);
        this.partIndex = partIndex;
    }

    public int getPartIndex() {
        return partIndex;
    }



    /**
     * The node must be a SequenceListView or the cast throws. The feature source wraps the
     * sequence at partIndex in that view's list, so the index must be within the list's size.
     */
    @Override
    protected FeatureProvider createViewFor(AlignmentDrawingNode node) {
        return new SequenceSelectionFeatureSource(((SequenceListView)node).getSequenceList().getSequence(getPartIndex()));
    }
}
