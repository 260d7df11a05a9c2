/*
 * Marks variants that lie near the junctions between the intervals of overlapping features, and
 * can drop the rest. calculate loads the filter flag and window size from the parameters and then
 * delegates to the superclass. processVariant handles one variant together with iterators over its
 * overlapping items. It lays a window of the configured size around each internal interval
 * boundary of every feature region, and adds the "Splice effect" annotation to a variant that
 * overlaps any window.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;

import java.util.Iterator;
import java.util.List;

@NonExclusive(minThreads = 1, maxThreads = 6)
public class SpliceSitePredictionAlgo extends AbstractVariantOverlapAlgo {

    public static final String NAME                 = "Predict Splice Site Effect";
    public static final String NAME_KEY             = "splice_site_prediction_name";
    
    private static final String ID                  = "predict_splice_site";
    private static final double VERSION             = 1.6;
    public static long algoVersionUID               = 33901567735095122L;

    /**
     * Added to variants found near a boundary; processVariant also reads it back to detect a hit.
     */
    public static final String SPLICE_ANNOTATION_KEY = "Splice effect";
    
    public static final ChannelDescription<VariantTrack> INPUT_TRACK  =  new ChannelDescription<>("Variant Track", "Variant Track", VariantTrack.class, "input-track-splicesite-predict");
    public static final ChannelDescription<VariantTrack> OUTPUT_TRACK  =  new ChannelDescription<>("Annotated Variant Track", "Annotated Variant Track", VariantTrack.class, "refined-track-splicesite-predict");

    /**
     * Both fields are set by initParameters, which calculate runs before delegating, so they hold
     * parameter values only from that point on.
     */
    private boolean filter;
    private int spliceBoundary;
    
    public SpliceSitePredictionAlgo(ApplicationContext applicationContext, ClcLocalizable localizable) {
        super(applicationContext, localizable);
        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
    }

    public SpliceSitePredictionAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }
    
    /**
     * True when the interval and the alteration share a position. It compares the interval's
     * lowest and highest bounds with the alteration's start and end using strict inequalities, so
     * ranges that only touch at an end do not count.
     */
    private static boolean overlaps(Interval first, SequenceAlteration seqAlteration){
        if(first.getFirstPos().getMin() < seqAlteration.getEnd() && seqAlteration.getStart() < first.getLastPos().getMax()){
            return true;
        }
        return false;
    }
    
    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
        return OUTPUT_TRACK;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // Must come first, because processVariant reads filter and spliceBoundary.
        initParameters();
        super.calculate(handler, objectModificationExecutor);
    }
    
    /**
     * Works on a createObject copy of the item, reads only the first list of overlapping items,
     * and casts each of those items to Feature. Within a region, the first interval gets no start
     * window and the last gets no end window, since those ends are not junctions with another
     * interval. For example, with spliceBoundary 2 and an interval whose last position is 100
     * followed by another interval, the end window is built from 98 to 102.
     */
    public Variant processVariant(TrackItem<Variant> mainItem, List<Iterator<TrackItem<?>>> overlappingList) {
        Variant variant = mainItem.get().createObject();
        final Iterator<TrackItem<?>> overlapping = overlappingList.get(0);
        while(overlapping.hasNext()){
            Feature overlappingFeature = (Feature) overlapping.next().get();
            final Iterator<Interval> intervalIterator = overlappingFeature.getRegion().getIntervalIterator();
            boolean firstInterval = true;
            while(intervalIterator.hasNext()){
                final Interval next = intervalIterator.next();
                if(!firstInterval){
                    final Interval boundary = new SimpleInterval(next.getFirstPos().getMin()-spliceBoundary, next.getFirstPos().getMin()+spliceBoundary);
                    if(overlaps(boundary, variant.getSequenceAlteration())){
                        variant.addAnnotation(SPLICE_ANNOTATION_KEY, "Possible splice site disruption");
                        // One hit is enough; the break stops scanning this feature's intervals.
                        break;
                    }
                }
                if(intervalIterator.hasNext()) {
                    final Interval boundary = new SimpleInterval(next.getLastPos().getMax() - spliceBoundary, next.getLastPos().getMax() + spliceBoundary);
                    if (overlaps(boundary, variant.getSequenceAlteration())) {
                        variant.addAnnotation(SPLICE_ANNOTATION_KEY, "Possible splice site disruption");
                        break;
                    }
                }
                firstInterval = false;
            }
            // An annotation already on the input variant also counts, so such a variant is
            // returned after its first feature.
            final Object[] annotation = variant.getAnnotation(SPLICE_ANNOTATION_KEY);
            if(annotation != null && annotation.length > 0){
                return variant;
            }
        }
        // With no hit and filtering on, null is returned instead of the unannotated copy.
        if(filter) {
            return null;
        }
        return variant;
    }

    @Override
    public String getName() {
        return getString(NAME_KEY, NAME);
    }

    @Override
    protected SpliceSitePredictionParameters getInterpreter(AlgoParameters parameters) {
        return new SpliceSitePredictionParameters(parameters);
    }

    protected String getOutputTag() {
        return "SPLICE";
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * The values are cast to Boolean and Integer and then unboxed, so a null parameter value
     * throws here.
     */
    void initParameters() {
        final SpliceSitePredictionParameters interpreter = getInterpreter(getParameters());
        filter = (Boolean)interpreter.filter.get();
        spliceBoundary = (Integer)interpreter.spliceWindowSize.get();
    }
}
