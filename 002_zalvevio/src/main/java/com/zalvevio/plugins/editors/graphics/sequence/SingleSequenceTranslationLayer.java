/*
 * Translation layer for a single sequence with no alignment: the indexer is built directly over
 * the sequence, the sequence itself is translated, and its own selection drives the selection
 * frame.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public class SingleSequenceTranslationLayer extends TranslationFrameLayer {

    private final Sequence sequence;
    /**
     * Starts as the full sequence and afterwards holds the last non-null selection.
     */
    private Region defaultRegion;

    public SingleSequenceTranslationLayer(PositionProvider startProvider, PositionProvider endProvider, SequenceTypeEditor editor, Sequence sequence, AbstractTranslateInfoProvider translateInfoProvider, int frame, boolean forwardStrand) {
        super(startProvider, endProvider, editor, translateInfoProvider, new SequenceIndexer(sequence), frame, forwardStrand);
        this.sequence = sequence;
        defaultRegion = new Region(0, sequence.getLength());
    }

    @Override
    protected Sequence getTranslatedSequence() {
        return sequence;
    }

    @Override
    protected Region getSelectionRegion() {
        Region region = sequence.getSelection().getRegion();
        // When the sequence has no selection, the last known one is drawn, or the whole sequence
        // before any selection, so the selection frame does not vanish.
        if (region == null) {
            region = defaultRegion;
        } else {
            defaultRegion = region;
        }
        return region;
    }
}
