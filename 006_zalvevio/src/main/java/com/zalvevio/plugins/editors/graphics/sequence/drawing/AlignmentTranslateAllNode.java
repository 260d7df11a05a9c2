/*
 * Supplies the alignment-specific child node for the translation track: getNode turns a reading
 * frame and strand direction into an AlignmentTranslateNode built on the same position providers,
 * renderer context, indexer and sequence part.
 */
package com.zalvevio.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequence.info.AlignmentSequenceTranslateInfoProviderModel;

public class AlignmentTranslateAllNode extends AbstractTranslateAllNode {

    public AlignmentTranslateAllNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer multiIndexer, SequencePart sequencePart, AbstractTranslateInfoProviderModel dataProviderModel) {
        super(letterPositionProvider, linePositionProvider, canvasRendererContext, multiIndexer, sequencePart, dataProviderModel);
    }

    /**
     * The model is cast to the alignment translate model, so passing a model of any other type
     * throws ClassCastException. Frame and isPositive pass straight through to choose the reading
     * frame and strand.
     */
    protected SequentialChildNode getNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer indexer, SequencePart sequencePart, AbstractTranslateInfoProviderModel dataProviderModel, int frame, boolean isPositive) {
        return new AlignmentTranslateNode(letterPositionProvider, linePositionProvider, canvasRendererContext, indexer, sequencePart, (AlignmentSequenceTranslateInfoProviderModel)dataProviderModel, frame, isPositive);
    }

}
