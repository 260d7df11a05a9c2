/*
 * Annotates each variant in a streamed variant track with the mean of a per-position double track
 * over the bases the variant alters. For each variant, processVariant reads exactly one
 * overlapping DoubleSource from the first of the other cursors. It averages that source's values
 * over the alteration's half-open range and adds the mean as a "conservation score" annotation to
 * the variant object it returns. The channel descriptions, output tag, class key and parameter
 * wrapper describe the algorithm to the framework.
 */
package com.zalvevio.genomics.base.gis;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.parameter.ConservationScoreAnnotatorParams;

import java.util.Iterator;
import java.util.List;

/**
 * Algorithm that can annotate variants with an average
 * conservation score.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 8)
public class ConservationScoreAlgo extends AbstractVariantOverlapAlgo {

    public static final String ALGO_NAME = "Annotate with Conservation Scores";
    public static final String NAME_PARAMETER_KEY = "conservation_score_annotator_name";

    /** Serial ID */
    public static long serialVersionUID = 516326419551L;
    
    
    
    
	public ConservationScoreAlgo(ApplicationContext context, ClcLocalizable localizable) {
        super(context, localizable);
        addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
        addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
	}

    public ConservationScoreAlgo(ApplicationContext context) {
        this(context, null);
    }
	
    public static final ChannelDescription<VariantTrack> INPUT_CHANNEL =
            new ChannelDescription<VariantTrack>(
                "Variant Track",
                "Annotation Track",
                VariantTrack.class,
                "input-track-conservation-score");

    public static final ChannelDescription<VariantTrack> OUTPUT_CHANNEL =
            new ChannelDescription<VariantTrack>(
            "Annotated Variant Track",
            "Annotated Track",
            VariantTrack.class,
            "refined-track-conservation-score");

    @Override
    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
        return OUTPUT_CHANNEL;
    }

    @Override
    public String getName() {
        return getString(NAME_PARAMETER_KEY, ALGO_NAME);
    }

    @Override
    public Variant processVariant(TrackItem<Variant> v,
            List<Iterator<TrackItem<?>>> otherCursors) {
        // Only the first of the other cursors is read, and it must yield exactly one overlapping
        // item; none, or more than one, throws an IllegalStateException.
        Iterator<TrackItem<?>> cursor = otherCursors.get(0);
        // The annotation is added to the object built by createObject, not to the track item v.
        Variant var = v.get().createObject();
        TrackItem<DoubleSource> currentConservation;

        if ( cursor.hasNext() ) {
            // The item is cast without a check, so the overlapping track must hold DoubleSource
            // items.
            currentConservation = (TrackItem<DoubleSource>) cursor.next();
        } else {
            throw new IllegalStateException("No overlapping double source found");
        }

        if ( cursor.hasNext() ) {
            throw new IllegalStateException("More than one overlapping double source");
        }
        
        DoubleSource dc = currentConservation.get();

        int start = var.getSequenceAlteration().getStart();
        int end = var.getSequenceAlteration().getEnd();
        
        // sum and averages in double precision
        double c = 0;
        double p = 0;
        // The loop runs from start inclusive to end exclusive, so with start 10 and end 13 it
        // reads positions 10, 11 and 12 and divides their sum by 3.
        for ( int i = start; i < end; i++ ) {
            c += dc.get(i);
            p++;
        }
        
        // When end is not greater than start, p stays 0, no division happens and the variant is
        // returned without the annotation.
        if ( p != 0 ) {
            var.addAnnotation("conservation score", c/p);
        }
        return var;
    }

    @Override
    protected String getOutputTag() {
        return "CONS";
    }

    @Override
    public String getClassKey() {
        return "annotate_conservation_score";
    }

    @Override
    public double getVersion() {
        return 1.3;
    }

    protected ConservationScoreAnnotatorParams wrapParameters(AlgoParameters params) {
        return new ConservationScoreAnnotatorParams(params);
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return wrapParameters(params);
    }


}
