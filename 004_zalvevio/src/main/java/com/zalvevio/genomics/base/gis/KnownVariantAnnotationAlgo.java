/*
 * Annotates each variant of a streamed track with information from overlapping known-variant
 * tracks. calculate arms a one-shot unifyPending flag before delegating to the base class's
 * calculate. processVariant matches the variant against the other cursors through
 * XLogPCalculator.matchVariants, and falls back to a variant built from the input item when no
 * variant comes back. On the first call after arming, it also passes the result through
 * annotateWithTracks together with the parameter tracks.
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
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.parameter.DbVariantAnnotationParameters;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 6)
public class KnownVariantAnnotationAlgo extends AbstractVariantOverlapAlgo {
	/** Version */
    private static final double VERSION = 1.4;
    /** Name parameter key */
    public static final String NAME_PARAMETER_KEY = "db_variant_annotation_name";
    /** Algo name */
    public static final String ALGO_NAME = "Annotate from Known Variants";
    /** Serial ID */
    public static long serialVersionUID = 132864323809672L;
    /** Input channel for all the variants in the track to be annotated */
    public static final ChannelDescription<VariantTrack> INPUT_CHANNEL =
            new ChannelDescription<VariantTrack>(
                    "Variant Track",
                    "Variant Track",
                    VariantTrack.class,
                    "input-track-db-variant-annotate");
    /** Output Channel for the annotated variant track */
    public static final ChannelDescription<VariantTrack> OUTPUT_CHANNEL =
            new ChannelDescription<VariantTrack>(
                    "Annotated Variant Track",
                    "Annotated Variant Track",
                    VariantTrack.class,
                    "output-track-db-variant-annotate");

    /**
     * Make sure that the table columns are unified only once and only after the algorithm has
     * started running.
     */
    private AtomicBoolean unifyPending = null;

    /**
     * Creates a new algorithm.
     */
    public KnownVariantAnnotationAlgo(ApplicationContext context, ClcLocalizable localizable) {
        super(context, localizable);
        addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
        addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
    }


    /**
     * Creates a new algorithm without a localizable.
     */
    public KnownVariantAnnotationAlgo(ApplicationContext context) {
        this(context, null);
    }

    @Override
    public boolean pruneHomozygousReferenceVariants() {
        return false;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor exec)
            throws AlgoException, InterruptedException {

        // A fresh flag is created for each run, so every run unifies columns once. processVariant
        // dereferences the flag, so it must be set before any variant is processed.
        unifyPending = new AtomicBoolean(true);
        super.calculate(handler, exec);
    }

    @Override
    public Variant processVariant(TrackItem<Variant> v, List<Iterator<TrackItem<?>>> otherCursors) {
        // The last argument here is true, while KnownVariantFilterAlgo passes false. autoJoin is
        // read from newly wrapped parameters on every call.
        Variant result = XLogPCalculator.matchVariants(
                v,
                otherCursors,
                wrapParameters(getParameters()).autoJoin.get(),
                true
        ).variant;

        // When matchVariants yields no variant, a variant built from the input item is used
        // instead, so this method does not return the null from the match result.
        if (result == null)
            result = v.get().createObject();

        // "Unify" variants only once.
        if ( unifyPending.compareAndSet(true, false) ) {
            // The activity text is saved and restored around unification, so the label shown after
            // it is the one that was shown before.
            String currentActivity = getActivity().getCurrentActivity();
            getActivity().setCurrentActivity("Unifying table columns");

            // The tracks from key_parameter_tracks are resolved through the application context
            // and down-cast to a list before the result is annotated with them.
            result = XLogPCalculator.annotateWithTracks(
                    result,
                    CollectionTools.downCastList(wrapParameters(getParameters())
                            .key_parameter_tracks
                            .getClcObjects(getApplicationContext())));

            getActivity().setCurrentActivity(currentActivity);
        }
        return result;
    }

    @Override
    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
        return OUTPUT_CHANNEL;
    }

    protected DbVariantAnnotationParameters wrapParameters(AlgoParameters params) {
        return new DbVariantAnnotationParameters(params);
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
        return "annotate_from_known_variants";
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return wrapParameters(params);
    }
}
