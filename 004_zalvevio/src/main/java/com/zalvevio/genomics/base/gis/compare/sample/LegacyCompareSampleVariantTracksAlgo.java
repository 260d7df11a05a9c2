/*
 * Filters an input variant track against a comparison track and emits only the input variants that
 * pass the chosen filter mode. The calculate method reads the mode into keepDifferent and then
 * hands over to the inherited overlap algorithm. processVariant decides, for each input variant,
 * whether it is kept or dropped. calculate must run first, because keepDifferent is null until it
 * does. createParameters supplies CompareSampleVariantTracksParameters both to calculate and to
 * getInterpreter, and the annotations allow from one to six threads.
 */
package com.zalvevio.genomics.base.gis.compare.sample;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;

import java.util.Iterator;
import java.util.List;

@NonExclusive(minThreads = 1, maxThreads = 6)
@Streaming
public class LegacyCompareSampleVariantTracksAlgo extends AbstractVariantOverlapAlgo {
    
    public static final ChannelDescription<VariantTrack> inputTrackChannel = new ChannelDescription<VariantTrack>(
                "Variant Track", 
                "Variant Track", 
                VariantTrack.class, 
                "input-track-comparesamplevariants");
    
    public static final ChannelDescription<VariantTrack> comparedTracksChannel = new ChannelDescription<VariantTrack>(
                "Compared Sample Variant Tracks", 
                "Compared Sample Variant Tracks", 
                VariantTrack.class, 
                "compared-sample-variant-tracks");
    
    public static long algoVersionId = 132974191062657L;
    
    public static final String legacyAlgoName = "Compare Sample Variant Tracks (legacy)";

    /**
     * A boxed Boolean that stays null until calculate sets it, so calling processVariant earlier
     * would throw NullPointerException on unboxing.
     */
    private Boolean keepDifferent;
    
    public LegacyCompareSampleVariantTracksAlgo(final ApplicationContext context) {
        super(context);
        addInputChannel(inputTrackChannel.createDefaultInputChannel());
        addOutputChannel(comparedTracksChannel.createDefaultOutputChannel());
    }
    
    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
        return comparedTracksChannel;
    }

    @Override
    public void calculate(OutputHandler oh, CallableExecutor executor) throws AlgoException, InterruptedException {
        CompareSampleVariantTracksParameters p = createParameters(getParameters());
        keepDifferent = p.exclude.get() == CompareSampleVariantTracksParameters.VariantFilterMode.KEEP_DIFFERENT;
        super.calculate(oh, executor);
    }
    
    /**
     * Scans the cursors in order and stops at the first reference variant whose sequence
     * alteration matches the input's, leaving the items after it unread. A cursor with no items
     * adds nothing, and with no cursors at all overlap stays false.
     */
    public Variant processVariant(TrackItem<Variant> inputItem, final List<Iterator<TrackItem<?>>> parallelCursors) {
        boolean overlap = false;
        for (Iterator<TrackItem<?>> refIt : parallelCursors) {
            while (refIt.hasNext()) {
                TrackItem<?> item = refIt.next();
                // This cast assumes every cursor yields Variant items; any other item type throws
                // ClassCastException.
                Variant refVar = (Variant) item.get();
                if (inputItem.get().getSequenceAlteration().matches(refVar.getSequenceAlteration())) {
                    overlap = true;
                    break;
                }
            }
            // Needed because the inner break only leaves the while loop, so without it the
            // remaining cursors would still be read.
            if (overlap) {
                break;
            }
        }
        // Keeps the variant when overlap differs from keepDifferent. For example, a matched
        // variant under KEEP_DIFFERENT gives true and true and is dropped, while an unmatched one
        // gives false and true and is kept. Under KEEP_SAME only matched variants are kept, and
        // returning null drops the variant.
        if ((overlap && !keepDifferent) || (!overlap && keepDifferent)) {
            return inputItem.get().createObject();
        } else {
            return null;
        }
    }

    protected CompareSampleVariantTracksParameters createParameters(AlgoParameters param) {
        return new CompareSampleVariantTracksParameters(param);
    }
    
    protected String getOutputTag() {
        return "compared";
    }

    @Override
    public String getName() {
        return legacyAlgoName;
    }

    @Override
    public String getClassKey() {
        return "compare_sample_variant_tracks";
    }
    
    @Override
    public double getVersion() {
        return 1.5;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters p) {
        return createParameters(p);
    }
}
