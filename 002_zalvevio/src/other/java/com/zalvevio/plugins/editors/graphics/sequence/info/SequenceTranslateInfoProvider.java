/*
 * Lays out translation tracks for a single sequence. layout wraps the given part in a
 * DefaultBasicIndexer and returns, under the inherited canvas name, either a SequenceFramesNode
 * for all frames or a SingleSequenceTranslationLayer for the selected frame and strand.
 * createClone binds a new provider to the editor's layout model. Unlike the alignment variant,
 * layout makes no nucleotide type check and does not use alignmentNode.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceFramesNode;
import com.zalvevio.plugins.editors.graphics.sequence.SingleSequenceTranslationLayer;

public class SequenceTranslateInfoProvider extends AbstractTranslateInfoProvider implements CutSiteLayout {

    public SequenceTranslateInfoProvider(WorkbenchManager wbm) {
        super(wbm);
    }

    public InfoProvider createClone(SequenceTypeEditor editor) {
        SequenceTranslateInfoProvider clone = new SequenceTranslateInfoProvider(getManager());
        // The clone gets only the layout model, and its frame and strand settings are not copied
        // from this provider.
        clone.sequenceLayoutModel = editor.getLayoutModel();
        return clone;
    }

    /**
     * Creates the translation node for the given sequence.
     *
     * @param scale viewport scale
     * @param bpp   baseline position information
     * @param model the sequence editor
     * @param alignmentNode the alignment node
     * @param indexer the sequences
     * @param alignedSequence sequence to translate
     * @return the named layout entries
     */
    public LayoutEntry[] layout(PositionProvider scale, PositionProvider bpp, AbstractLinearSequenceTypeEditor model,
        AlignmentDrawingNode alignmentNode, MultiIndexer indexer, SequencePart alignedSequence) {
        // Built on every call but read only in the single-frame branch, where it supplies the
        // Sequence. The all-frames node takes the raw indexer and part instead.
        BasicIndexer basic = new DefaultBasicIndexer(indexer, alignedSequence);

        // -2 selects all frames at once
        if (getFrame() == -2) {
            return LayoutEntry.createNamed(new SequenceFramesNode(scale, bpp, model, indexer, alignedSequence, this), getCanvasName());
        } else {
            // This layer receives the resolved Sequence rather than the indexer, together with the
            // inherited frame and strand.
            return LayoutEntry.createNamed(new SingleSequenceTranslationLayer(scale, bpp, model,  basic.getSequence(), this, getFrame(),
                    isPositiveStrand()), getCanvasName());
        }
    }


    public String getId() {
        return "SequenceTranslateInfoProvider";
    }
}
