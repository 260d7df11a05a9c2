/*
 * Rebuilds the first variant track read from the input as a new track. Its variants keep their
 * sequence alteration, zygosity and linkage group but only a chosen subset of db_xrefs and
 * annotations. Each variant is recreated as a MappingVariant, and its statistics are copied over
 * when the source is itself a MappingVariant. Each db_xref and annotation key goes to
 * checkForAddition, which matches it against the parameter's prefixes and the keep-or-remove mode.
 * Chromosomes are processed in genome order; each finished tracklet is added to a track builder
 * held by a TemporaryObjectManager until finish, and the result is posted with a history entry.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.List;
import java.util.Set;

/**
 * Filter tool for keeping/removing some various information from variants
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class RemoveInformationFromVariantsAlgo extends Algo {

    public static final ChannelDescription<VariantTrack> INPUT_TRACK = ChannelDescription
            .create("Variant Track", VariantTrack.class, "input-track-removal");
    public static final ChannelDescription<VariantTrack> OUTPUT_TRACK = ChannelDescription
            .create("Filtered Variant Track", VariantTrack.class, "output-track-removal");
    public static long algoVersionUID = 2101684287L;

    public RemoveInformationFromVariantsAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Remove Information from Variants";
    }

    @Override
    public String getClassKey() {
        return "remove_information_from_variants";
    }


    /**
     * Copies seven statistics from source to target. It is called only when the source variant is
     * a MappingVariant; otherwise the new variant keeps whatever values its constructor gives.
     */
    private void copyVariantInformation(MappingVariant source, MappingVariant target) {
        target.setCount(source.getCount());
        target.setCoverage(source.getCoverage());
        target.setAverageQuality(source.getAverageQuality());
        target.setForwardCount(source.getForwardCount());
        target.setFrequency(source.getFrequency());
        target.setProbability(source.getProbability());
        target.setReverseCount(source.getReverseCount());
    }

    /**
     * Writes the interpreter's defaults, including removal mode NEGATIVE, into the base default
     * parameter object.
     */
    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters p = super.createNewDefaultParameterObject();
        new RemoveInformationFromVariantsParameter(p).setToDefault();
        return p;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new RemoveInformationFromVariantsParameter(parameters);
    }

    @Override
    public double getVersion() {
        return 1.1;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // Only the first input object is read.
        VariantTrack vTrack = (VariantTrack) getInputObjectsIterator().next();
        RemoveInformationFromVariantsParameter filterToolParameters = new RemoveInformationFromVariantsParameter(getParameters());
        // The prefix list and mode are read once and shared by every checkForAddition call.
        final List<String> filters = filterToolParameters.annotationsToRemoveKey.getAll();
        final RemoveInformationFromVariantsParameter.RemoveType removeType = filterToolParameters.removeTypeKey.get();
        TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
        // The new track reuses the input genome, so its chromosomes line up one to one with the
        // input's.
        VariantTrackBuilder filtered = trackFactory.createVariantTrackBuilder(vTrack.getName() + "(filtered)", vTrack.getGenome());
        TemporaryObjectManager tom = new TemporaryObjectManager();
        // Registered so that disposeAll in the finally block disposes it if anything fails before
        // finish.
        tom.registerCleanupable(filtered);

        // Counts variants over the whole genome, not per chromosome; the count throttles progress
        // updates.
        int numberOfVariants = 0;
        long genomeSize = vTrack.getGenome().getLength();
        long genomeProcessed = 0;
        // Progress is reported into a child activity worth half of the overall progress.
        Activity activity = getActivity().getChildActivity(0.5);
        try {
            for (Chromosome chromosome : vTrack.getGenome()) {
                VariantTrackletBuilder filteredTrackletBuilder = trackletBuilder(chromosome);
                VariantTracklet tracklet = vTrack.getTracklet(chromosome);
                TrackCursor<Variant> cursor = tracklet.getCursor();
                while (cursor.hasNext()) {
                    final TrackItem<Variant> next = cursor.next();
                    final Variant v = next.get();

                    // Progress and stop checks run on the 1st, 10001st, 20001st and later
                    // variants. Example: with chromosomes of 1000 and 500 bases, genomeProcessed
                    // 1000 and a variant starting at 250 give 1250/1500, about 0.83.
                    if (numberOfVariants % 10000 == 0) {
                        activity.setProgress((double) (genomeProcessed + next.getStart()) / genomeSize);
                        activity.checkStop();
                    }
                    // The fresh variant starts with no db_xrefs or annotations; only the ones
                    // approved below are added.
                    MappingVariant variant = new MappingVariant(v.getSequenceAlteration(), v.getZygosity(), v.getLinkageGroup());
                    if (v instanceof MappingVariant) {
                        copyVariantInformation((MappingVariant) v, variant);
                    }
                    Set<String> dbXrefs = v.getDbXrefs();
                    for (String ref : dbXrefs) {
                        // The matching key is derived from the db_xref via QualifierRecognizer,
                        // but the full ref string is what gets kept.
                        String dbXrefKey = QualifierRecognizer.getDbXrefKey(new ClcKeyValue("db_xref", ref));
                        if (checkForAddition(filters, dbXrefKey, removeType)) {
                            variant.addDbXref(ref);
                        }
                    }
                    NoRemovalIterator<ClcKeyValue> annotationIterator = v.getAnnotationIterator();
                    while (annotationIterator.hasNext()) {
                        ClcKeyValue clcKeyValue = annotationIterator.next();
                        Object key = clcKeyValue.getKey();
                        // Annotation keys are matched by their string form, so a null key is
                        // tested as "null".
                        boolean add = checkForAddition(filters, key, removeType);
                        if (add) {
                            variant.addAnnotation(key, clcKeyValue.getValue());
                        }
                    }
                    filteredTrackletBuilder.add(variant);
                    numberOfVariants++;
                }
                // Advances by the tracklet length so that item starts on the next chromosome are
                // offset into whole-genome progress.
                genomeProcessed += tracklet.getLength();
                activity.setProgress((double) genomeProcessed / genomeSize);
                filtered.add(filteredTrackletBuilder.finish());
            }
            VariantTrack result = filtered.finish();
            // Deregistered after finish so that disposeAll leaves the finished track alone.
            tom.deregisterCleanupable(filtered);

            result.startNoUndoBlock();
            result.addHistory(AlgoHistoryTools.createEnrichedEntry(result, this));
            result.endNoUndoBlock();

            // Posted only when every chromosome succeeded; an exception skips this line and goes
            // to the finally block.
            post(OUTPUT_TRACK, handler, result);
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * Returns whether a key should be kept. A key matches when, lowercased, it starts with any
     * lowercased filter, so filter "db" matches "dbSNP" and "DB_x", and an empty filter matches
     * every key. POSITIVE keeps only matching keys and NEGATIVE keeps only non-matching keys.
     * Example: key "dbSNP" under NEGATIVE gives contains true and returns false, so the key is
     * dropped.
     */
    private boolean checkForAddition(final List<String> filterAnnotations, final Object key, RemoveInformationFromVariantsParameter.RemoveType removeType) {
        boolean contains = IterableTools.satisfyAny(filterAnnotations, new Predicate<String>() {
            @Override
            public boolean isSatisfiedBy(String t) {
                return String.valueOf(key).toLowerCase().startsWith(t.toLowerCase());
            }
        });
        if (contains && removeType == RemoveInformationFromVariantsParameter.RemoveType.POSITIVE) {
            return true;
        }
        if (!contains && removeType == RemoveInformationFromVariantsParameter.RemoveType.NEGATIVE) {
            return true;
        }
        // Reached for a match under NEGATIVE or a non-match under POSITIVE; any other removeType,
        // including null, also ends here.
        return false;
    }


    /**
     * Each chromosome gets a plain tracklet builder from the shared track factory.
     */
    private VariantTrackletBuilder trackletBuilder(Chromosome chromosome) {
        return FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(chromosome);
    }
}
