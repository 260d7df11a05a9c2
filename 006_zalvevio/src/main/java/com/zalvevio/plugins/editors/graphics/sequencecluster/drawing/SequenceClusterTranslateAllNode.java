/*
 * Supplies the cluster editor's version of the all-frames translation node by reusing the frame
 * layout of AbstractTranslateAllNode and changing only which node draws each single frame. The
 * constructor passes its arguments to the superclass unchanged. For each frame the superclass asks
 * getNode, which returns a SequenceClusterTranslateNode built from the same position providers,
 * context, MultiIndexer, SequencePart and data model.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequence.drawing.AbstractTranslateAllNode;

/**
 * Schematic drawing of the three positive and three negative reading frames
 */
public class SequenceClusterTranslateAllNode extends AbstractTranslateAllNode {

    public SequenceClusterTranslateAllNode(PositionProvider letterPositionProvider,
			PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext,
			MultiIndexer multiIndexer, SequencePart sequencePart, AbstractTranslateInfoProviderModel dataProviderModel) {
		super(letterPositionProvider, linePositionProvider, canvasRendererContext, multiIndexer, sequencePart, dataProviderModel);
    }

    /**
     * Factory hook called with a frame number and strand. Each returned node gets its own
     * sub-indexer for sequencePart, so codons in a cluster row are read from that row's sequence
     * and not from the consensus.
     */
    protected SequentialChildNode getNode(PositionProvider letterPositionProvider,
			PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext,
			MultiIndexer multiIndexer, SequencePart sequencePart, AbstractTranslateInfoProviderModel dataProviderModel,
			int frame, boolean isPositive) {
		return new SequenceClusterTranslateNode(letterPositionProvider, linePositionProvider, canvasRendererContext,
                multiIndexer, sequencePart, dataProviderModel, frame, isPositive);
    }



}
