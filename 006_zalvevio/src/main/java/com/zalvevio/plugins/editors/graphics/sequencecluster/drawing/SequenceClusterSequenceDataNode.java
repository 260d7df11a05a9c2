/*
 * Provides the sequence data node for cluster editors. It differs from its base class only in
 * supplying a selection feature provider whose indexer combines the container's multi-indexer with
 * this node's sequence part, so selection positions are mapped through the cluster's shared
 * alignment indexing.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.FeatureInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.alignment.drawing.AbstractSequenceDataNode;
import com.zalvevio.plugins.editors.graphics.sequence.features.SequenceClusterSelectionFeatureProvider;

class SequenceClusterSequenceDataNode extends AbstractSequenceDataNode {

    SequenceClusterSequenceDataNode(PositionProvider letterPositionProvider,
                                    PositionProvider linePositionProvider,
                                    SequenceClusterCanvasRendererContext canvasRendererContext,
                                    AbstractSequentialEditorRootNode container,
                                    SequencePart part,
                                    ChildSizeTracker childHeightTracker,
                                    boolean hideMatchEndNodes,
                                    boolean hideInfoProviderScales,
                                    SequentialCanvasRendererFactory canvasRendererFactory
    ) {
        super(letterPositionProvider, linePositionProvider, canvasRendererContext, container, part, childHeightTracker, hideMatchEndNodes, hideInfoProviderScales, canvasRendererFactory);
    }

    /**
     * Builds a new provider on each call around a fresh indexer for the current sequence part.
     */
    @Override
    protected FeatureInfoProvider getSelectionInfoProvider(
            AbstractSequentialEditorRootNode container
    )
    {
        // The container's multi-indexer is read at call time, so a provider built after the root
        // node rebuilds its indexer uses the new one.
        return new SequenceClusterSelectionFeatureProvider(
                new DefaultBasicIndexer(container.getMultiIndexer(),
                        sequencePart
                )
        );
    }
}
