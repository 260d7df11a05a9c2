/*
 * Supplies the sequence row node for the sequence cluster editor by passing every constructor
 * argument to AbstractSequenceNode unchanged. It adds one thing of its own: selection details for
 * this row come from a SequenceClusterSelectionFeatureProvider. That provider reads positions
 * through an indexer built from the root node's MultiIndexer and this row's SequencePart, so
 * selection info follows this row's own sequence rather than the shared main coordinates.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequenceNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.FeatureInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequence.features.SequenceClusterSelectionFeatureProvider;

/**
 * Can only be built inside this package, and its root node must be a SequenceClusterRootNode,
 * which is narrower than the parameter type that the base class takes.
 */
class SequenceClusterSequenceNode extends AbstractSequenceNode {
    SequenceClusterSequenceNode(PositionProvider letterPositionProvider,
            PositionProvider linePositionProvider,
            LinearSequenceTypeCanvasRendererContext canvasRendererContext,
            SequenceClusterRootNode rootNode, SequencePart sequencePart,
            ChildSizeTracker childSizeTracker,
            SequentialCanvasRendererFactory canvasRendererFactory) {
        super(letterPositionProvider, linePositionProvider, canvasRendererContext,
                rootNode, sequencePart, childSizeTracker, canvasRendererFactory);
    }

    /**
     * Builds a new provider on each call, pairing the root node's MultiIndexer with this node's
     * part, so the result always reflects the current indexer state of the root passed in.
     */
    protected FeatureInfoProvider getSelectionInfoProvider(AbstractSequentialEditorRootNode rootNode) {
        return new SequenceClusterSelectionFeatureProvider(new DefaultBasicIndexer(rootNode.getMultiIndexer(), getSequencePart()));
    }
}
