/*
 * Builds the rows of a sequence-cluster alignment. It reuses the inherited fragment layouter and
 * changes only the row type: rows created through createFragment are ClusterSequenceAlignment
 * instances. The constructor passes all of its arguments to the superclass unchanged.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentRowNode;
import com.zalvevio.plugins.editors.graphics.alignment.SequenceFragmentLayouter;

final class ClusterAlignmentFactory extends SequenceFragmentLayouter {
    ClusterAlignmentFactory(PositionProvider start, PositionProvider end, AbstractLinearSequenceTypeEditor editor,
            AlignmentDrawingNode drawingNode, SequencePart part, ChildSizeTracker cst) {
        super(start, end, editor, drawingNode, part, cst);
    }

    /**
     * This overrides the inherited row factory hook. Every argument, including the
     * fragmentAlignment and match flags, goes straight to the ClusterSequenceAlignment
     * constructor, so the only thing this changes is the class of the row that is returned.
     */
    @Override
    protected AlignmentRowNode createFragment(PositionProvider start, PositionProvider end,
            AbstractLinearSequenceTypeEditor editor, AlignmentDrawingNode baseClass, SequencePart part,
            ChildSizeTracker cst, boolean fragmentAlignment, boolean match) {
        return new ClusterSequenceAlignment(start, end, editor, baseClass, part, cst, fragmentAlignment, match);
    }

}
