/*
 * Draws one strand's letters for the detail view, and puts an overhang symbol in place of a letter
 * wherever the opposite strand carries a single-stranded feature. Each letter lookup queries the
 * feature provider for the opposite strand at that one position, filtered to single-stranded
 * features by a class-wide show model. When nothing covers the position, it falls back to the
 * inherited cluster letter. Layout is fixed to non-compact mode.
 */
package com.zalvevio.gene.editors.vectoreditor.drawing;

import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsPrinterCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.ClusterSequenceLettersNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.FeatureInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;

import java.util.Iterator;
import java.util.List;

public class OverhangSequenceLettersNode extends ClusterSequenceLettersNode {
    /**
     * Shared by every instance; it accepts only features whose type equals the single-stranded
     * type, so the query below asks only for single-stranded features.
     */
    private static FeatureShowModelIF showModel = new FeatureShowModelIF() {
        public boolean shouldShow(String type) {
            return type.equals(FeatureTypes.SINGLE_STRANDED);
        }
    };

    private FeatureInfoProvider featureProvider;
    public OverhangSequenceLettersNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer positionCalculator, SequencePart sequencePart, boolean positiveStrand, FeatureInfoProvider featureProvider, GraphicsPrinterCanvasRendererFactory canvasRendererFactory) {
        // Compactness is pinned to a constant non-compact source, so this node does not follow any
        // compactness setting.
        super( letterPositionProvider, linePositionProvider, canvasRendererContext, positionCalculator, sequencePart, positiveStrand, Sources.constant( CompactnessMode.NOT_COMPACT), canvasRendererFactory );
        this.featureProvider = featureProvider;
    }

    /**
     * Returns -2 for a covered position and the superclass symbol otherwise. For example, take a
     * negative-strand single-stranded interval whose first position min is 10 and last position
     * max is 20: a positive-strand node returns -2 for positions 10 through 19 and the normal
     * letter at 20.
     */
    protected byte getSymbol( int position ) {
        List<FeatureInfo> features = null;
        // The strand is swapped: a positive-strand node asks about negative-strand features, and a
        // negative-strand node asks about positive or undefined ones.
        if( positiveStrand ) {
            features = featureProvider.getFeatures( showModel, FeatureStrandMode.NEGATIVE, position, position+1, 1.0 );
        }else {
            features = featureProvider.getFeatures( showModel, FeatureStrandMode.POSITIVE_AND_UNDEFINED, position, position+1, 1.0 );
        }
        Iterator<FeatureInfo> i = features.iterator();
        while( i.hasNext() ) {
            FeatureInfo feature = i.next();
            for (Interval interval : feature.region) {
                // Half-open test against each interval of the feature's region, so a feature
                // returned for the one-position window still has to contain this exact position.
                if ( interval.getFirstPos().getMin() <= position && position < interval.getLastPos().getMax()) {
                    // symbol for a single-stranded overhang position
                    return -2;
                }
            }
        }
        return super.getSymbol( position );
    }

}
