/*
 * Draws amino-acid translations for one row of a multi-sequence view, built from a MultiIndexer
 * and a SequencePart. When the translate info provider is relative to top, the inherited indexer
 * is built for SequencePart.SINGLE and a second indexer is kept for the given part. The base class
 * then draws the part's amino acids and colours them against codons read through the first
 * indexer. Otherwise only the part's indexer exists and the base class draws plain translations.
 * The selection region is remembered between draws.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.plugins.editors.graphics.sequence.info.AlignmentSequenceTranslateInfoProvider;

import java.awt.Color;

public class MultiSequenceTranslationLayer extends TranslationFrameLayer {

    /**
     * Non-null only when the provider is relative to top. The base class checks getIndexer() for
     * null to choose between comparison drawing and plain drawing.
     */
    private BasicIndexer partIndexer = null;
    /**
     * Holds the last selection seen, starting as the whole indexer length. It is returned whenever
     * the indexer reports no selection.
     */
    private Region defaultRegion;

    public MultiSequenceTranslationLayer(PositionProvider startProvider, PositionProvider endProvider, SequenceTypeEditor editor, MultiIndexer indexer, SequencePart part, AlignmentSequenceTranslateInfoProvider translateInfoProvider, int frame, boolean forwardStrand) {
        super(startProvider, endProvider, editor, translateInfoProvider, new DefaultBasicIndexer(indexer, translateInfoProvider.isRelativeToTop() ? SequencePart.SINGLE : part), frame, forwardStrand);
        if (translateInfoProvider.isRelativeToTop()) {
            partIndexer = new DefaultBasicIndexer(indexer, part);
        }
        this.defaultRegion = new Region(0, this.indexer.getLength());
    }

    @Override
    protected Sequence getTranslatedSequence() {
        if (partIndexer != null) {
            return partIndexer.getSequence();
        } else {
            return indexer.getSequence();
        }
    }

    @Override
    protected Region getSelectionRegion() {
        Region region = indexer.getSelection();
        if (region == null) {
            region = defaultRegion;
        } else {
            // Remembering the current selection means a later draw with no selection keeps the
            // last one instead of jumping to the full range.
            defaultRegion = region;
        }
        return region;
    }

    @Override
    protected BasicIndexer getIndexer() {
        // May be null, and a null result makes drawCodons translate getTranslatedSequence()
        // directly without marking broken codons.
        return partIndexer;
    }

    @Override
    protected Color codonColor(byte[] codon, byte twiggledTranslation, byte[] referenceCodon, byte referenceTranslation) {
        // Comparison colours apply only when the two indexers expose different sequence objects;
        // otherwise the base class's stop and start colouring is used. Red takes precedence: a
        // changed amino acid is red, and the same amino acid coded by different bases is orange.
        if (partIndexer != null) {
            if (partIndexer.getSequence() != indexer.getSequence()) {
                if (twiggledTranslation != referenceTranslation) {
                    return ColorTools.RED;
                }
                if (codon[0] != referenceCodon[0] || codon[1] != referenceCodon[1] || codon[2] != referenceCodon[2]) {
                    return ColorTools.ORANGE;
                }
                return ColorTools.BLACK;
            }
        }
        return super.codonColor(codon, twiggledTranslation, referenceCodon, referenceTranslation);
    }
}
