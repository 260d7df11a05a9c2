/*
 * Provides the scattered-sequence node for sequence cluster editors. The constructor passes every
 * argument to the base class unchanged, and the createDataNode override makes the base build
 * SequenceClusterSequenceDataNode instances instead of a generic data node, so the data rows under
 * this node get the cluster-specific selection feature provider.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.alignment.drawing.AbstractScatteredSequenceNode;
import com.zalvevio.plugins.editors.graphics.alignment.drawing.AbstractSequenceDataNode;

final class SequenceClusterScatteredSequenceNode
        extends AbstractScatteredSequenceNode {
    /**
     * Adds nothing to the base construction; the cluster behavior comes entirely from the
     * createDataNode override.
     */
    SequenceClusterScatteredSequenceNode(
            PositionProvider letterPositionProvider,
            PositionProvider linePositionProvider,
            SequenceClusterCanvasRendererContext
                    canvasRendererContext,
            AbstractSequentialEditorRootNode container,
            SequencePart part,
            ChildSizeTracker childHeightTracker,
            SequentialCanvasRendererFactory canvasRendererFactory
    ) {
        super(
                letterPositionProvider,
                linePositionProvider,
                canvasRendererContext,
                container,
                part,
                childHeightTracker,
                canvasRendererFactory
        );
    }

    /**
     * Forwards every argument, including both hide flags, to the cluster data node, so the base
     * class keeps control of how and when data nodes are created.
     */
    @Override
    protected AbstractSequenceDataNode createDataNode(
            PositionProvider letterPositionProvider,
            PositionProvider linePositionProvider,
            SequenceClusterCanvasRendererContext canvasRendererContext,
            AbstractSequentialEditorRootNode container,
            SequencePart part,
            ChildSizeTracker childHeightTracker,
            boolean hideMatchEndNodes,
            boolean hideInfoProviderScales,
            SequentialCanvasRendererFactory canvasRendererFactory
    ) {
        return
                new SequenceClusterSequenceDataNode(
                        letterPositionProvider,
                        linePositionProvider,
                        canvasRendererContext,
                        container,
                        part,
                        childHeightTracker,
                        hideMatchEndNodes,
                        hideInfoProviderScales,
                        canvasRendererFactory
                );
    }
}
