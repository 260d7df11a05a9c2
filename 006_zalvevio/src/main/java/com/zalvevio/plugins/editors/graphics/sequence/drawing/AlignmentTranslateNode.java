/*
 * Draws translated letters for one sequence of an alignment and colours each amino acid by how it
 * compares. When the model's use-main-sequence flag is set, the inherited indexer reads
 * SequencePart.SINGLE while subIndexer reads the given part. getSequence, getSubIndexer and
 * getColor all switch on whether subIndexer exists. getSelectedRegion remembers the last non-null
 * selection, so drawing still has a region after the selection is cleared.
 */
package com.zalvevio.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.plugins.editors.graphics.sequence.info.AlignmentSequenceTranslateInfoProviderModel;

import java.awt.Color;

/**
 * Draws the translated sequence letters for a sequence in an alignment
 */
public class AlignmentTranslateNode extends AbstractTranslateNode {

    /**
     * Non-null only when the model's use-main-sequence flag is set. In that case it indexes the
     * node's own sequence part, while the inherited indexer uses SequencePart.SINGLE.
     */
    private BasicIndexer subIndexer = null;
    private Region lastRegion;

    /**
     * Constructs a new translate node with the given context
     */
    public AlignmentTranslateNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer multiIndexer, SequencePart sequencePart, AlignmentSequenceTranslateInfoProviderModel dataProviderModel, int frame, boolean isPositive) {
        super(letterPositionProvider, linePositionProvider, canvasRendererContext, dataProviderModel, new DefaultBasicIndexer(multiIndexer, dataProviderModel.isUseMainSequence() ? SequencePart.SINGLE : sequencePart), frame, isPositive);
        boolean useMainSequence = dataProviderModel.isUseMainSequence();
        if (useMainSequence) {
            subIndexer = new DefaultBasicIndexer(multiIndexer, sequencePart);
        }
        // Until a selection has been seen, the fallback region spans the whole indexed length,
        // from 0 to indexer.getLength().
        lastRegion = new Region(0, indexer.getLength());
    }

    @Override
    protected Sequence getSequence() {
        if (subIndexer != null) {
            return subIndexer.getSequence();
        }
        return indexer.getSequence();
    }

    @Override
    protected Region getSelectedRegion() {
        Region region = indexer.getSelection();
        if (region == null) {
            region = lastRegion;
        }
        else {
            lastRegion = region;
        }
        return region;
    }

    @Override
    protected BasicIndexer getSubIndexer() {
        return subIndexer;
    }


    /**
     * When there is no sub-indexer, or both indexers point at the same sequence, the base
     * colouring applies. Otherwise a different amino acid gives red. The same amino acid from a
     * different three-symbol codon gives orange, and identical codons give black.
     */
    @Override
    protected Color getColor(byte[] symbols, byte amino, byte[] origSymbols, byte origAmino) {
        if (subIndexer == null || subIndexer.getSequence() == indexer.getSequence()) {
            return super.getColor(symbols, amino, origSymbols, origAmino);
        }

        // First check if the translation is the same by checking the generated amino acid
        if (amino != origAmino) {
            return ColorTools.RED;
        }
        // If same then check if the symbols are different
        if (symbols[0] != origSymbols[0] || symbols[1] != origSymbols[1] || symbols[2] != origSymbols[2]) {
            return ColorTools.ORANGE;
        } else {
            return ColorTools.BLACK;
        }
    }

}
