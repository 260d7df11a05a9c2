/*
 * Contract for models that build a graph node for an alignment view. Both methods take the same
 * position providers, renderer context and multi-indexer. A caller can therefore pair the node
 * from getSequenceNode with the name from getCanvasName.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;

public interface AlignmentGraphNodeProviderModel {

    SequentialChildNode getSequenceNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer multiIndexer);

    String getCanvasName(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer multiIndexer);
}
