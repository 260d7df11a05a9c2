/*
 * Supplies the one drawing block of a sequence layout, passing every constructor argument
 * unchanged to the alignment layout base. Its only own step builds the feature view: it casts the
 * layout owner to SequenceRegionEditor and wraps that owner's sequence in a
 * SequenceSelectionFeatureSource.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.alignment.AbstractAlignmentLayout;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;
import com.zalvevio.plugins.editors.graphics.sequence.FeatureProvider;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceSelectionFeatureSource;

class SequenceAlignmentBlock extends AbstractAlignmentLayout {

	SequenceAlignmentBlock(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, final AbstractLinearSequenceTypeEditor editor, AlignmentDrawingNode layoutOwner, SequencePart part, ChildSizeTracker sizeTracker) {
		super(letterPositionProvider, linePositionProvider, editor, layoutOwner, part, sizeTracker);
	}

    @Override
    protected FeatureProvider createViewFor(AlignmentDrawingNode layoutOwner) {
        return new SequenceSelectionFeatureSource(((SequenceRegionEditor) layoutOwner).getSequence());
    }

}
