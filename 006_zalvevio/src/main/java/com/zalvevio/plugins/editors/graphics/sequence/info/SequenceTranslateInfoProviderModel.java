/*
 * Model for sequence translation tracks with the fixed id "SequenceTranslateInfoProvider". Cloning
 * builds a fresh instance and sets only its layout model from the target editor model, so no other
 * state of this instance is carried over. Graph node specs are built on each call. A frame value
 * of -2 yields one node translating every frame over the multi-indexer and sequence part, and any
 * other frame yields one node for that frame and strand over the indexed sequence.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequence.drawing.SequenceTranslateAllNode;
import com.zalvevio.plugins.editors.graphics.sequence.drawing.SequenceTranslateNode;

public class SequenceTranslateInfoProviderModel extends AbstractTranslateInfoProviderModel {
    @Override
    public String getId() {
        return "SequenceTranslateInfoProvider";
    }

    @Override
    public SequenceTranslateInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        SequenceTranslateInfoProviderModel clone = new SequenceTranslateInfoProviderModel();
        clone.sequenceLayoutModel = editorModel.getLayoutModel();
        return clone;
    }

    @Override
    public SequenceGraphNodeProviderModel.SequenceGraphNodeSpec[] getSequenceGraphNodeSpecs(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, AbstractSequentialEditorRootNode rootNode, MultiIndexer multiIndexer, SequencePart sequencePart) {
        // The basic indexer wraps the multi-indexer and part to supply the sequence for the
        // single-frame node.
        BasicIndexer indexer = new DefaultBasicIndexer(multiIndexer,sequencePart);
        int frame = getFrame();
        // -2 selects translation in all frames
        if (frame == -2) {
            return SequenceGraphNodeProviderModel.SequenceGraphNodeSpec.createArray(new SequenceTranslateAllNode(letterPositionProvider,linePositionProvider,canvasRendererContext,multiIndexer,sequencePart,this),this.getCanvasName());
        }
        // For example, frame 1 on the positive strand yields one SequenceTranslateNode built with
        // frame 1 and true. Both branches wrap exactly one node in an array tagged with this
        // model's canvas name.
        return SequenceGraphNodeProviderModel.SequenceGraphNodeSpec.createArray(new SequenceTranslateNode(letterPositionProvider, linePositionProvider, canvasRendererContext, indexer.getSequence(), this, frame, isPositiveStrand()),this.getCanvasName());
    }
}
