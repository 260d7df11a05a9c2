/*
 * Binds the alignment layout to one sequence of the alignment by part index, and supplies a
 * selection view over that sequence in the alignment held by the settings editor.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequence.AlignmentSelectionFeatureProvider;
import com.zalvevio.plugins.editors.graphics.sequence.FeatureProvider;

// Layout for the alignment sequence at a given part index
class IndexedAlignmentLayout extends AbstractAlignmentLayout
{
    private final int partIndex;

    IndexedAlignmentLayout(PositionProvider letterProvider,
                           PositionProvider lineProvider, AbstractLinearSequenceTypeEditor editor,
                           AbstractAlignmentEditor settings, int partIndex, ChildSizeTracker parentTracker)
    {
        // The part is built from the given index, and the same index is kept for the selection
        // provider.
        super(letterProvider, lineProvider, editor, settings, SequencePart.valueOf(partIndex, 0), parentTracker);
        this.partIndex = partIndex;
    }

    @Override
    protected FeatureProvider createViewFor(AlignmentDrawingNode settings)
    {
        // The cast holds because buildNodes passes the settings given to the constructor, which is
        // always an AbstractAlignmentEditor here.
        return new AlignmentSelectionFeatureProvider(((AbstractAlignmentEditor)settings).getAlignment(), this.partIndex);
    }
}
