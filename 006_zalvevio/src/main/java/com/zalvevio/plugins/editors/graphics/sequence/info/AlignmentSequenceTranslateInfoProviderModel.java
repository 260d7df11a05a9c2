/*
 * Model for the alignment translation track. It stores whether translation is relative to the top
 * sequence and builds translation node specs for each sequence part. getSequenceGraphNodeSpecs
 * returns no specs for non-nucleotide sequences, one all-frames node when the frame is -2, and
 * otherwise a single node for the current frame and strand. Saving and loading add the flag to the
 * inherited translation state. After loading, a reload event lets listeners such as the provider's
 * check box resync.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequence.drawing.AlignmentTranslateAllNode;
import com.zalvevio.plugins.editors.graphics.sequence.drawing.AlignmentTranslateNode;

public class AlignmentSequenceTranslateInfoProviderModel extends AbstractTranslateInfoProviderModel {

    private static final String KEY_USE_MAIN = "useMain";
    private boolean useMainSequence;

    public String getId() {
        return "AlignmentSequenceTranslateInfoProvider";
    }

    /**
     * Only the layout model is taken from the editor, so the clone starts from default settings
     * and useMainSequence is false.
     */
    public AlignmentSequenceTranslateInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        AlignmentSequenceTranslateInfoProviderModel clone = new AlignmentSequenceTranslateInfoProviderModel();
        clone.sequenceLayoutModel = editorModel.getLayoutModel();
        return clone;
    }

    public boolean isUseMainSequence() {
        return useMainSequence;
    }

    public void setUseMainSequence(boolean useMainSequence) {
        this.useMainSequence = useMainSequence;
        // Fires on every call, even when the value is unchanged.
        fireGraphChange();
    }

    public SequenceGraphNodeProviderModel.SequenceGraphNodeSpec[] getSequenceGraphNodeSpecs(final PositionProvider letterPositionProvider, final PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, AbstractSequentialEditorRootNode rootNode, MultiIndexer multiIndexer, SequencePart part) {
        // The sequence is looked up through the part's locator. Protein and other non-nucleotide
        // sequences get an empty spec array.
        if (!(multiIndexer.getSequence(part.locator()) instanceof NucleotideSequence)) {
            return SequenceGraphNodeProviderModel.SequenceGraphNodeSpec.createArray();
        }
        // Frame -2 means all frames
        if (getFrame() == -2) {
            return SequenceGraphNodeProviderModel.SequenceGraphNodeSpec.createArray(new AlignmentTranslateAllNode(letterPositionProvider, linePositionProvider, canvasRendererContext, multiIndexer, part, this), super.getCanvasName());
        }
        // Both node kinds receive this model as an argument, alongside the canvas name inherited
        // from the superclass.
        return SequenceGraphNodeProviderModel.SequenceGraphNodeSpec.createArray(new AlignmentTranslateNode(letterPositionProvider, linePositionProvider, canvasRendererContext, multiIndexer, part, this, getFrame(), isPositiveStrand()), super.getCanvasName());
    }


    // Model state i/o //////////////////////

    @Override
    protected void loadModelInternal(State model) {
        super.loadModelInternal(model);
        // A state without this key, or with a null value, leaves the current flag as it is rather
        // than resetting it to false.
        Boolean b = (Boolean)model.get(KEY_USE_MAIN, Boolean.class);
        if (b != null) {
            useMainSequence = b;
        }
        // Fired after the flag is assigned, so reload listeners read the loaded value.
        fireReloadModelEvent();
    }

    @Override
    protected State saveModelInternal() {
        State model = super.saveModelInternal();
        // Stored under the same key that loadModelInternal reads.
        model.put(KEY_USE_MAIN, useMainSequence);
        return model;
    }
}
