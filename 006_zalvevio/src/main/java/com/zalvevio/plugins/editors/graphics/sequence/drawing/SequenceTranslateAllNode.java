/*
 * Supplies the per-frame child nodes for a translate-all node drawn over one sequence part. The
 * superclass calls getNode with a reading frame and a strand. This subclass resolves the sequence
 * for its part through the multi-indexer and wraps it in a SequenceTranslateNode. The position
 * providers, renderer context and data model pass through unchanged.
 */
package com.zalvevio.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;

public class SequenceTranslateAllNode extends AbstractTranslateAllNode {

    public SequenceTranslateAllNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer multiIndexer, SequencePart sequencePart, AbstractTranslateInfoProviderModel dataProviderModel) {
        super(letterPositionProvider, linePositionProvider, canvasRendererContext, multiIndexer, sequencePart, dataProviderModel);
    }

    /**
     * The sequence is looked up from the part's locator on every call. Only the frame and the
     * strand differ between the child nodes built here.
     */
    @Override
    protected SequentialChildNode getNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer multiIndexer, SequencePart sequencePart, AbstractTranslateInfoProviderModel dataProviderModel, int aFrame, boolean isForwardStrand) {
        return new SequenceTranslateNode(letterPositionProvider, linePositionProvider, canvasRendererContext, multiIndexer.getSequence(sequencePart.locator()), dataProviderModel, aFrame, isForwardStrand);
    }

}
