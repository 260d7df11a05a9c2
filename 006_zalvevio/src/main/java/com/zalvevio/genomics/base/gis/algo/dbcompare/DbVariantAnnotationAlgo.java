/*
 * Annotates each variant of an input variant track with data from overlapping known variants and
 * writes the result to an annotated output track. calculate creates a new first-variant flag and
 * then hands the run to the superclass. processVariant receives one main item and iterators over
 * the items overlapping it, and calls DbVariantTools.createMatchMainVariant to get the annotated
 * variant. If that returns no variant, an object built from the main item is emitted instead. The
 * first variant handled in a run also has its annotation columns unified against the known-variant
 * tracks, so the output table starts with a fixed column set.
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
public class DbVariantAnnotationAlgo extends AbstractVariantOverlapAlgo {

    public static final String NAME = "Annotate from Known Variants";
    public static final String NAME_KEY = "db_variant_annotation_name";
    private static final String ID = "annotate_from_known_variants";
    private static final double VERSION = 1.4;

    public static long algoVersionUID = 132864323809672L;

    public static final ChannelDescription<VariantTrack> INPUT_TRACK =
            new ChannelDescription<VariantTrack>("Variant Track", "Variant Track", VariantTrack.class, "input-track-db-variant-annotate");
    public static final ChannelDescription<VariantTrack> OUTPUT_TRACK =
            new ChannelDescription<VariantTrack>("Annotated Variant Track", "Annotated Variant Track", VariantTrack.class, "output-track-db-variant-annotate");

    /**
     * Null until calculate runs, so processVariant depends on calculate being called first.
     * Because up to six threads may work at once, compareAndSet lets exactly one call claim the
     * first variant.
     */
    private AtomicBoolean isFirstVariant = null; 

    public DbVariantAnnotationAlgo(ApplicationContext applicationContext, ClcLocalizable localizable) {
        super(applicationContext, localizable);
        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
    }
    
    public DbVariantAnnotationAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }
    
    public boolean pruneHomozygousReferenceVariants() { return false; }
    
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // A new flag for each run means a later run unifies columns again for its own first
        // variant, rather than keeping the cleared state from the previous run.
        isFirstVariant = new AtomicBoolean(true);
        super.calculate(handler, objectModificationExecutor);
    }
    
    public Variant processVariant(TrackItem<Variant> mainItem, List<Iterator<TrackItem<?>>> overlappingList) {
        // Parameters are read through a new interpreter on every call. The last argument to the
        // matcher is true here, while the filter algorithm passes false.
        boolean autoJoin = getInterpreter(getParameters()).autoJoin.get();
        DbVariantTools.MainVariantResult annotatedMainVariantResult = DbVariantTools.createMatchMainVariant(mainItem, overlappingList, autoJoin, true);

        Variant variant = annotatedMainVariantResult.variant;
        // The matcher produced no variant, so the output is a new object created from the main
        // item, with no known-variant annotation added.
        if (variant == null) {
            variant = mainItem.get().createObject();
        }

        //Ensure table columns and type of columns are the same, if the variant investigated is the first one in this new/annotated track.
        if(isFirstVariant.compareAndSet(true, false)) {
            // The current activity label is saved and restored around the column step, so progress
            // text returns to what it showed before.
            final String oldActivity = getActivity().getCurrentActivity();
            getActivity().setCurrentActivity("Unifying table columns");
            // Every configured known-variant track is loaded here, so the first variant's columns
            // can be aligned with the columns those tracks provide.
            final List<VariantTrack> knownVariantTracks = CollectionTools.downCastList(getInterpreter(getParameters()).key_parameter_tracks.getClcObjects(getApplicationContext()));
            variant = DbVariantTools.ensureFixedVariantAnnotations(variant, knownVariantTracks);
            getActivity().setCurrentActivity(oldActivity);
        }

        return variant;
    }
    
    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
        return OUTPUT_TRACK;
    }
    
    @Override
    protected DbVariantAnnotationParameters getInterpreter(AlgoParameters parameters) {
        // Builds a new interpreter on each call instead of caching one; processVariant calls this
        // twice for every variant.
        return new DbVariantAnnotationParameters(parameters);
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
