/*
 * An alignment row that differs from AlignmentRowNode only in how it builds its aligned-feature
 * provider. The constructor passes every argument, both boolean flags included, to the superclass
 * unchanged.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentRowNode;
import com.zalvevio.plugins.editors.graphics.sequence.FeatureProvider;
import com.zalvevio.plugins.editors.graphics.sequence.IndexerSelectionFeatureSource;

class ClusterSequenceAlignment extends AlignmentRowNode {

    ClusterSequenceAlignment(PositionProvider start, PositionProvider end, AbstractLinearSequenceTypeEditor editor,
            AlignmentDrawingNode baseClass, SequencePart part, ChildSizeTracker cst, boolean fragmentAlignment,
            boolean match) {
        super(start, end, editor, baseClass, part, cst, fragmentAlignment, match);
    }

    /**
     * The drawing node's indexer is combined with this row's inherited sequencePart field in a
     * DefaultBasicIndexer. That indexer is then wrapped in an IndexerSelectionFeatureSource. A new
     * indexer and a new source are created on every call, and node must be non-null because its
     * getIndexer is called directly.
     */
    @Override
    protected FeatureProvider createAlignedFeatures(AlignmentDrawingNode node) {
        return new IndexerSelectionFeatureSource(new DefaultBasicIndexer(node.getIndexer(), sequencePart));
    }
}
