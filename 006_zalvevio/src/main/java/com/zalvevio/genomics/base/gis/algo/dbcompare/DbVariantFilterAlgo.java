/*
 * Filters an input variant track against overlapping known variants and emits either a variant or
 * null for each main item, depending on the chosen filter action. calculate sets the first-variant
 * flag and then hands the run to the superclass. processVariant matches the main item with
 * DbVariantTools.createMatchMainVariant and picks the outcome from the filter action. The first
 * kept variant has its annotation columns unified. A lock guards this step so that only one
 * concurrent call performs it.
 */
package com.zalvevio.genomics.base.gis.algo.dbcompare;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.parameter.DbVariantFilterParameters;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 6)
public class DbVariantFilterAlgo extends AbstractVariantOverlapAlgo {
    
    public static final String NAME = "Filter against Known Variants";
    public static final String NAME_KEY = "db_variant_filter_name";
    public static final String ID = "filter_against_known_variants";
    private static final double VERSION = 1.5;

    public static long algoVersionUID = 33954006432511822L;

    public static final ChannelDescription<VariantTrack> INPUT_TRACK =
            new ChannelDescription<VariantTrack>("Variant Track", "Variant Track", VariantTrack.class, "input-track-variantfilter");
    public static final ChannelDescription<VariantTrack> OUTPUT_TRACK =
            new ChannelDescription<VariantTrack>("Filtered Variant Track", "Filtered Variant Track", VariantTrack.class, "output-track-variantfilter");

    /**
     * calculate sets this to true. It is tested and cleared only while holding lock, because up to
     * six threads may call processVariant at once.
     */
    private boolean isFirstVariant = false; 
    private Object lock = new Object();
    
    public DbVariantFilterAlgo(ApplicationContext applicationContext, ClcLocalizable localizable) {
        super(applicationContext, localizable);
        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
    }
    
    public DbVariantFilterAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }
    
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        isFirstVariant = true;
        super.calculate(handler, objectModificationExecutor);
    }
    
    public Variant processVariant(TrackItem<Variant> mainItem, List<Iterator<TrackItem<?>>> overlappingList) {
        final DbVariantFilterParameters.FilterAction filterAction = getInterpreter(getParameters()).filterAction.get();
        final boolean autoJoin = getInterpreter(getParameters()).autoJoin.get();
        // Matching runs the same way for every action; the action only decides which result is
        // returned.
        DbVariantTools.MainVariantResult mainVariantResult = DbVariantTools.createMatchMainVariant(mainItem, overlappingList, autoJoin, false);

        // Stays null when no branch keeps the item. For example, with KEEP_IDENTIFIED_MATCH and an
        // overlap that is not exact, nothing is assigned and null is returned.
        Variant variant = null;
        if (filterAction == DbVariantFilterParameters.FilterAction.KEEP_IDENTIFIED_OVERLAP) {
            // Returns whatever the matcher produced, including null when it identified nothing.
            variant = mainVariantResult.variant;
        } else if(filterAction == DbVariantFilterParameters.FilterAction.KEEP_IDENTIFIED_MATCH) {
            if (mainVariantResult.isExactMatched) {
                variant = mainVariantResult.variant;
            }
        } else if(filterAction == DbVariantFilterParameters.FilterAction.KEEP_UNIDENTIFIED) {
            // Keeps inexact overlaps, plus items with no match, which get a new object built from
            // the main item. Exact matches take neither branch and stay null.
            if (mainVariantResult.variant != null && !mainVariantResult.isExactMatched) {
                variant = mainVariantResult.variant;
            } else if (mainVariantResult.variant == null) {
                variant = mainItem.get().createObject();
            }
        }
        
        // The test and the clear run under one lock, so two threads cannot both see the flag as
        // true.
        synchronized(lock) {
            //Ensure table columns and type of columns are the same, if the variant investigated is the first one in this new/annotated track.
            if(isFirstVariant && variant != null) {
                isFirstVariant = false;
                final String oldActivity = getActivity().getCurrentActivity();
                getActivity().setCurrentActivity("Unifying table columns");
                // Unlike the annotation algorithm, this passes an empty track list, so no
                // known-variant tracks take part in unifying the columns.
                variant = DbVariantTools.ensureFixedVariantAnnotations(variant, Collections.<VariantTrack>emptyList());
                getActivity().setCurrentActivity(oldActivity);
            }
        }
        return variant;
    }

    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
        return OUTPUT_TRACK;
    }
    
    @Override
    protected DbVariantFilterParameters getInterpreter(AlgoParameters parameters) {
        // A new interpreter is built on each call; processVariant calls this twice for every
        // variant.
        return new DbVariantFilterParameters(parameters);
    }
    
    protected String getOutputTag() {
        return "KNOWN";
    }
    
    @Override
    public String getName() {
        // Looks up the display name by NAME_KEY and falls back to the NAME constant.
        return getString(NAME_KEY, NAME);
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }
}
