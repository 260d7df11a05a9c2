/*
 * Draws the translation of one sequence in a given frame and strand, giving the superclass an
 * indexer built over that sequence. The superclass asks this node for the sequence and for the
 * selected region. The node remembers the last non-null selection, so the region it reports does
 * not vanish when the selection is cleared.
 */
package com.zalvevio.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public class SequenceTranslateNode extends AbstractTranslateNode{
    private final Sequence sequence;
    /**
     * The last non-null selection seen, starting as the whole sequence from 0 to its length; it is
     * returned whenever the sequence has no selection.
     */
    private Region lastRegion;
    public SequenceTranslateNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, Sequence sequence, AbstractTranslateInfoProviderModel dataModel, int aFrame, boolean isForwardStrand) {
        super(letterPositionProvider, linePositionProvider, canvasRendererContext, dataModel, new SequenceIndexer(sequence), aFrame, isForwardStrand);
        this.sequence = sequence;
        lastRegion = new Region(0, sequence.getLength());
    }

    @Override
    protected Sequence getSequence() {
        return sequence;
    }

    @Override
    protected Region getSelectedRegion() {
        Region region = sequence.getSelection().getRegion();
        // Example: select 10..20 and then clear the selection; later calls keep returning 10..20
        // instead of null.
        if(region == null)
            region = lastRegion;
        else
            lastRegion = region;
        return region;
    }
}
