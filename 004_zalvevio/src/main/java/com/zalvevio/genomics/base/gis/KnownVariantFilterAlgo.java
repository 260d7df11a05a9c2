/*
 * Filters a streamed variant track against known-variant tracks. processVariant matches each
 * variant through XLogPCalculator.matchVariants and returns a variant or null, depending on the
 * configured FilterAction. calculate sets unifyPending before delegating to the base class. The
 * first non-null result after that is passed once through annotateWithTracks with an empty track
 * list to unify table columns. The flag is read and cleared under lock, so when several threads
 * process variants only one of them does the unification.
 */
package com.zalvevio.genomics.base.gis;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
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
public class KnownVariantFilterAlgo extends AbstractVariantOverlapAlgo {
    
    public static final String CLASS_KEY = "filter_against_known_variants";
    
    public static final String NAME_PARAMETER_KEY = "db_variant_filter_name";
    public static final String ALGO_NAME = "Filter against Known Variants";
    
    public static long serialVersionUID = 33954006432511822L;
    
    public static final ChannelDescription<VariantTrack> INPUT_CHANNEL =
        new ChannelDescription<VariantTrack>(
            "Variant Track",
            "Variant Track",
            VariantTrack.class,
            "input-track-variantfilter");
    
    public static final ChannelDescription<VariantTrack> OUTPUT_CHANNEL =
        new ChannelDescription<VariantTrack>(
            "Filtered Variant Track",
            "Filtered Variant Track",
            VariantTrack.class,
            "output-track-variantfilter");
    
    /** Wether the parameters for the result variant have yet to be unified. */
    private boolean unifyPending;
    
    
    /** Object to synchronize on */
    private Object lock = new Object();
    
    
    public KnownVariantFilterAlgo(ApplicationContext context, ClcLocalizable localizable) {
        super(context, localizable);
        addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
        addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
        
        // The flag starts false and is armed only by calculate.
        unifyPending = false;
    }

    public KnownVariantFilterAlgo(ApplicationContext context) {
        this(context, null);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor exec)
            throws AlgoException, InterruptedException {
            
        // Setting the flag on each run means each run unifies the columns of its first kept
        // variant.
        unifyPending = true;
        super.calculate(handler, exec);
    }

    @Override
    public Variant processVariant(TrackItem<Variant> v, List<Iterator<TrackItem<?>>> otherCursors) {
        // The parameters are wrapped again on each call, so the action and autoJoin values are
        // read for every variant.
        DbVariantFilterParameters.FilterAction action = wrapParameters(getParameters()).filterAction.get();
        
        // The last argument here is false, while the annotation algorithm passes true.
        XLogPCalculator.MatchResult mr = XLogPCalculator.matchVariants(
                v, otherCursors, wrapParameters(getParameters()).autoJoin.get(), false);
        
        // The result stays null for any action other than the three handled below, and for a
        // variant that the chosen action rejects.
        Variant result = null;
        // Keeps whatever variant the match produced, whether or not it counted as a match; a null
        // mr.variant gives a null result.
        if ( action == DbVariantFilterParameters.FilterAction.KEEP_IDENTIFIED_OVERLAP ) {
            result = mr.variant;
        } else if ( action == DbVariantFilterParameters.FilterAction.KEEP_IDENTIFIED_MATCH ) {
            // Keeps a variant only when the match flag is set.
            if ( mr.matched ) {
                result = mr.variant;
            }
        } else if ( action == DbVariantFilterParameters.FilterAction.KEEP_UNIDENTIFIED ) {
            // Keeps a variant that came back without a match. When matching produced no variant,
            // it keeps a variant built from the input item instead. A matched variant gives null.
            if ( mr.variant != null && !mr.matched ) {
                result = mr.variant;
            } else if ( mr.variant == null ) {
                result = v.get().createObject();
            }
        }
        
        // The check and the clear of unifyPending both happen inside the lock, so only one call
        // sees the flag set, and other threads wait here while the unification runs.
        synchronized (lock) {
            // A null result does not use up the flag, so unification waits for the first variant
            // that is kept.
            if ( unifyPending && result != null) {
                unifyPending = false;
                
                String currentActivity = getActivity().getCurrentActivity();
                getActivity().setCurrentActivity("Unifying table columns");

                // Pass in empty list, as we always only use variant information
                // to filter.
                result = XLogPCalculator.annotateWithTracks(
                        result,
                        Collections.emptyList());

                getActivity().setCurrentActivity(currentActivity);
            }
        }

        return result;
    }
    

    @Override
    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
        return OUTPUT_CHANNEL;
    }

    protected DbVariantFilterParameters wrapParameters(AlgoParameters params) {
        return new DbVariantFilterParameters(params);
    }

    @Override
    protected String getOutputTag() {
        return "KNOWN";
    }

    @Override
    public String getName() {
        return getString(NAME_PARAMETER_KEY, ALGO_NAME);
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
    	return 1.5;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return wrapParameters(params);
    }
    
    
}
