/*
 * The layout-level counterpart of ClusterSequenceAlignment. It builds its feature provider the
 * same way, pairing an indexer with a feature source. Here the work goes through the
 * AbstractAlignmentLayout hook createViewFor, and the part is read through getSequencePart()
 * instead of a field.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.alignment.AbstractAlignmentLayout;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;
import com.zalvevio.plugins.editors.graphics.sequence.FeatureProvider;
import com.zalvevio.plugins.editors.graphics.sequence.IndexerSelectionFeatureSource;

/**
 * Alignment layout whose features are indexed against this layout's sequence part.
 */
class ClusterSequenceView extends AbstractAlignmentLayout {

    ClusterSequenceView(PositionProvider start, PositionProvider end, AbstractLinearSequenceTypeEditor editor,
            AlignmentDrawingNode alignmentModel, SequencePart part, ChildSizeTracker cst) {
        super(start, end, editor, alignmentModel, part, cst);
    }

    /**
     * A fresh provider is created on each call. It pairs the reference fragment's indexer with the
     * layout's current part. The argument must be non-null because getIndexer is called on it
     * directly.
     */
    @Override
    protected FeatureProvider createViewFor(AlignmentDrawingNode referenceFragment) {
        return new IndexerSelectionFeatureSource(new DefaultBasicIndexer(referenceFragment.getIndexer(), getSequencePart()));
    }
}
