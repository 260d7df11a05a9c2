package com.zalvevio.genomics.base.gis.analysis;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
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
 * The Conservation Score Annotator will add the mean value of the
 * conservation scores on multiple base positions of a variant to an
 * annotation with key <i>conservation score</i>.
 *
 * @see AbstractVariantOverlapAlgo
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 8)
public class ConservationScoreAnnotatorAlgo extends AbstractVariantOverlapAlgo {

    public static final String NAME = "Annotate with Conservation Scores";
    public static final String NAME_KEY = "conservation_score_annotator_name";
    private static final String ID = "annotate_conservation_score";
    private static final double VERSION = 1.3;
    public static long algoVersionUID = 516326419551L;

    public static final ChannelDescription<VariantTrack> INPUT_TRACK =
            new ChannelDescription<VariantTrack>("Variant Track", "Annotation Track", VariantTrack.class, "input-track-conservation-score");

    public static final ChannelDescription<VariantTrack> OUTPUT_TRACK =
            new ChannelDescription<VariantTrack>("Annotated Variant Track", "Annotated Track", VariantTrack.class, "refined-track-conservation-score");

    /*Annotation key for the mean conservation score*/
    static final String CONS_SCORE_ANNOT_KEY = "conservation score";

    public ConservationScoreAnnotatorAlgo(ApplicationContext applicationContext, ClcLocalizable thingy) {
        super(applicationContext, thingy);
        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
    }

    public ConservationScoreAnnotatorAlgo(ApplicationContext applicationContext){
        this(applicationContext,null);
    }

    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
        return OUTPUT_TRACK;
    }

    @Override
    public String getName() {
        return getString(NAME_KEY, NAME);
    }

    /**
     * For each variant in the variant GIS track the function takes the mean of the Conservation Score values between the start
     * and end positions. The calculated mean value is annotated the key <i>conservation score</i> in the variant.
     *
     * @param mainItem the TrackItem encapsulating the a Variant currently needing to be processed.
     * @param overlappingList a list containing iterators over TrackItems in all of the other GIS tracks which
     * overlapped the main variant, one element for each of the other GIS tracks.
     * @return an annotated version of the Variant instance encapsulated by mainItem
     */
    public Variant processVariant(TrackItem<Variant> mainItem, List<Iterator<TrackItem<?>>> overlappingList) {
        // The only other track is the conservation score track, so its overlaps are at index 0;
        // exactly one overlapping source is required and either zero or several throws
        // IllegalStateException.
        Iterator<TrackItem<?>> overlapping = overlappingList.get(0);
        Variant variant = mainItem.get().createObject();
        if (!overlapping.hasNext()) {
            throw new IllegalStateException("No overlapping double source found");
        }
        DoubleSource ds = (DoubleSource) overlapping.next().get();
        if (overlapping.hasNext()) {
            throw new IllegalStateException("More than one overlapping double source");
        }
        int start = variant.getSequenceAlteration().getStart();
        int end = variant.getSequenceAlteration().getEnd();
        double allScores=0.0, numberScores=0.0;
        // Positions run from start up to but not including end, e.g. start 10, end 13 averages the
        // scores at 10, 11 and 12.
        for (int i=start; i<end; i++){
           allScores += ds.get(i);
           numberScores += 1.0;
        }
        // When start equals end no position is read, so the variant is returned without the
        // annotation rather than dividing by zero.
        if (numberScores != 0.0) {
            variant.addAnnotation(CONS_SCORE_ANNOT_KEY, allScores/numberScores);
        }
        return variant;
    }

    protected String getOutputTag() {
        return "CONS";
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected ConservationScoreAnnotatorParams getInterpreter(AlgoParameters algoParameters) {
        return new ConservationScoreAnnotatorParams(algoParameters);
    }

}
