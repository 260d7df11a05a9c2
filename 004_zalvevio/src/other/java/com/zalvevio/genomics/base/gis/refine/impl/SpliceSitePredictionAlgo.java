/*
 * Flags a variant with a "Splice effect" annotation when its sequence alteration meets a small
 * window around an internal boundary of the region of any overlapping feature. processVariant
 * reads the features from the first overlapping iterator and walks the intervals of each feature's
 * region. It tests the start of every interval but the first and the end of every interval but the
 * last. On the first hit it returns the annotated copy; if no feature matches, the filter
 * parameter decides between dropping the variant (null) and returning the copy without the
 * annotation.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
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

/** 
 * Algorithm that annotates variants lying close to the splice sites of overlapping features.
 */
@NonExclusive(minThreads=1, maxThreads=6)
public class SpliceSitePredictionAlgo extends AbstractVariantOverlapAlgo {

    /**
     * Passed as the fallback value to getString in getName.
     */
    public static final String displayName = "Predict Splice Site Effect";

    public static final ChannelDescription<VariantTrack> inputChannel = new ChannelDescription<>("Variant Track", "Variant Track", VariantTrack.class, "input-track-splicesite-predict");
    public static final ChannelDescription<VariantTrack> outputChannel = new ChannelDescription<>("Annotated Variant Track", "Annotated Variant Track", VariantTrack.class, "refined-track-splicesite-predict");
    /**
     * Annotation key that is both written and checked in processVariant.
     */
    public static final String spliceEffectKey = "Splice effect";

    public static final String NAME_KEY = "splice_site_prediction_name";
    public static long serialVersionUID = 132430319968082L;

    /** Creates an algorithm */
    public SpliceSitePredictionAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }

    /** Creates an algorithm with the specified application context
     *
     * @param applicationContext the application context
     * @param localizableResolver is allowed to be null
     */
    public SpliceSitePredictionAlgo(ApplicationContext applicationContext, ClcLocalizable localizableResolver) {
        super(applicationContext, localizableResolver);
        // Exactly one input channel and one output channel are registered at construction.
        addInputChannel(inputChannel.createDefaultInputChannel());
        addOutputChannel(outputChannel.createDefaultOutputChannel());
    }

    /** Checks if the specified interval intersects the sequence alteration
     *
     * @param interval1 to check intersection with
     * @param interval2 the sequence alteration
     * @return true if they intersect and false otherwise.
     */
    private static boolean overlaps(Interval interval1, SequenceAlteration interval2) {
        // Strict comparisons on both sides: a window with min 98 and max 102 against an alteration
        // from 101 to 103 gives 98<103 and 101<102, so they overlap; an alteration starting at 102
        // fails 102<102 and does not.
        if (interval1.getFirstPos().getMin() < interval2.getEnd() &&
                interval2.getStart() < interval1.getLastPos().getMax()) {
            return true;
        }
        return false;
    }

    @Override
    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
        return outputChannel;
    }

    @Override
    public Variant processVariant(TrackItem<Variant> referenceItem, List<Iterator<TrackItem<?>>> overlappingIterators) {
        // The parameters are rebuilt from getParameters on every call, once per variant.
        SpliceSitePredictionParameters params = createParameters(getParameters());

        boolean filter = params.filter.get();

        // The annotation goes onto the object returned by createObject and not onto the reference
        // item's own variant.
        Variant result = referenceItem.get().createObject();
        // Only the first overlapping iterator is read, and each of its items is cast to Feature.
        Iterator<TrackItem<?>> it = overlappingIterators.get(0);

        while(it.hasNext()) {
            Feature feature = (Feature) it.next().get();

            Iterator<Interval> regionIterator = feature.getRegion().getIntervalIterator();
            // Together with the hasNext check below, this flag limits testing to boundaries where
            // one interval meets the next: for intervals ending at 200 and starting at 300, the
            // windows are 198 to 202 and 298 to 302.
            boolean first = true;

            while (regionIterator.hasNext()) {
                Interval interval = regionIterator.next();

                if (!first) {
                    // Window from two below to two above the interval's first position.
                    if (overlaps(new SimpleInterval(interval.getFirstPos().getMin() - 2, interval.getFirstPos().getMin() + 2), result.getSequenceAlteration())) {
                        result.addAnnotation(spliceEffectKey, "Possible splice site disruption");
                        // The break leaves only this feature's interval loop; the annotation check
                        // below then returns the result.
                        break;
                    }
                }

                if (regionIterator.hasNext()) {
                    if (overlaps(new SimpleInterval(interval.getLastPos().getMax() - 2, interval.getLastPos().getMax() + 2), result.getSequenceAlteration())) {
                        result.addAnnotation(spliceEffectKey, "Possible splice site disruption");
                        break;
                    }
                }

                first = false;
            }

            // A present annotation means a boundary matched, so the remaining features are
            // skipped.
            Object[] test = result.getAnnotation(spliceEffectKey);

            if(test != null && test.length > 0) {
                return result;
            }
        }

        // No feature matched: a true filter drops the variant by returning null; otherwise the
        // copy is kept without the annotation.
        if (filter) {
            return null;
        }

        return result;
    }

    @Override
    public String getName() {
        return getString(NAME_KEY, displayName);
    }

    protected SpliceSitePredictionParameters createParameters(AlgoParameters parameters) {
        return new SpliceSitePredictionParameters(parameters);
    }

    @Override
    protected String getOutputTag() {
        return "SPLICE";
    }

    @Override
    public String getClassKey() {
        return "predict_splice_site";
    }

    @Override
    public double getVersion() {
        return 1.5;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters algoParameters) {
        // The same parameters class serves as the interpreter.
        return createParameters(algoParameters);
    }
}
