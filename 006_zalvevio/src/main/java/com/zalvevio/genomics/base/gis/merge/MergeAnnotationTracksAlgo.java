/*
 * Merges several annotation tracks of one type on compatible genomes into one output track.
 * checkParametersAndInput rejects empty input, as well as later tracks that hold variations,
 * differ in track type from the first track, or use an incompatible genome. calculate gathers the
 * input tracks, calls merge, adds a history entry and posts the merged track. merge runs one
 * MergeAnnotationTracklets work item per chromosome in parallel; each adds its tracklet through
 * the shared MergeAnnotationTracksState, and the track builder is finished afterwards. Temporary
 * objects are registered with tom, whose disposeAll runs when calculate ends.
 */
package com.zalvevio.genomics.base.gis.merge;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clc.util.parallel.ParallelExecutor;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.gis.parameter.MergeAnnotationTracksParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The resource annotations declare streaming use and a thread range of one to six.
 */
@Streaming()
@NonExclusive(minThreads=1, maxThreads=6)
public class MergeAnnotationTracksAlgo extends Algo {
    public static final String NAME = "Merge Annotation Tracks";
    public static final String NAME_KEY = "merge_annotation_tracks_name";

    private static final String ID = "merge_annotation_tracks";
    private static final double VERSION = 1.2;

    public static long algoVersionUID = 2_019_471_975L;

    public static final ChannelDescription<FeatureTrack> INPUT_TRACK = new ChannelDescription<FeatureTrack>("Annotation Tracks", "Annotation Tracks", FeatureTrack.class, "input-merge-annotation-tracks");
    public static final ChannelDescription<FeatureTrack> OUTPUT_TRACK = new ChannelDescription<FeatureTrack>("Merged Track", "Merged Track", FeatureTrack.class, "merged-merge-annotation-track");

    /**
     * Shared with every work item through MergeAnnotationTracksState; builders and tracklets stay
     * registered while in progress, and disposeAll runs in calculate's finally block.
     */
    final TemporaryObjectManager tom = new TemporaryObjectManager();

    public MergeAnnotationTracksAlgo(ApplicationContext applicationContext, ClcLocalizable localizable) {
        super(applicationContext, localizable);

        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
    }

    public MergeAnnotationTracksAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        // Only the first track serves as reference; each later track is checked against it, and
        // the first problem found ends the check.
        KnownEndIterator<? extends ClcObject> inputObjectsIterator = this.getInputObjectsIterator();
        if (inputObjectsIterator.getElementCount() < 1) {
            problems.put("At least one annotation track required");
        } else {
            final Track<?> firstTrack = (Track<?>) inputObjectsIterator.next();
            final TrackType<?> trackType = firstTrack.getTrackType();
            // A spec built from the first track's type, which every later track must satisfy.
            TrackSpec spec = new TypeTrackSpec(trackType.getDescription(), (TrackType)trackType);

            final Genome refGenome = firstTrack.getGenome();

            while (inputObjectsIterator.hasNext()) {
                final Track<?> toCheck = (Track<?>) inputObjectsIterator.next();
                FeatureTrack featureTrack = (FeatureTrack) toCheck;
                if (featureTrack.getFeatureTypes().contains(FeatureTypes.VARIATION)) {
                    problems.put("Variant tracks not allowed");
                    return;
                }
                if (!spec.isSatisfied(toCheck)) {
                    problems.put("Annotation tracks must be of same annotation type");
                    return;
                }
                if (!refGenome.isCompatible(toCheck.getGenome())) {
                    problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
                    return;
                }
            }

        }
    }

    @Override
    public String getName() {
        return this.getString(NAME_KEY, NAME);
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
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new MergeAnnotationTracksParameters(parameters);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        final Activity act = getActivity();
        final List<FeatureTrack> inputTracks = new ArrayList<FeatureTrack>();
        final KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();
        while (inputIterator.hasNext()) {
            final FeatureTrack inputTrack = (FeatureTrack) inputIterator.next();
            inputTracks.add(inputTrack);
        }
        try {
            act.setCurrentActivity("Merging annotation tracks");

            // The merge reports progress through a child activity that covers 0.9 of this
            // activity.
            FeatureTrack mergedTrack = merge(inputTracks, act.getChildActivity(0.9));

            // The history entry is added inside a no-undo block.
            mergedTrack.startNoUndoBlock();
            final HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(mergedTrack, this);
            mergedTrack.addHistory(historyEntry);
            mergedTrack.endNoUndoBlock();

            post(OUTPUT_TRACK, handler, CreateList.of((FeatureTrack) mergedTrack));

            act.setProgress(1.0);
        } finally {
            // Runs on success, failure and interruption alike, so disposeAll acts on whatever is
            // still registered with tom.
            tom.disposeAll();
        }

    }

    /**
     * Requires a non-empty list, because the first track supplies the genome whose chromosomes are
     * merged and the base of the output name.
     */
    public FeatureTrack merge(List<FeatureTrack> inputTracks, Activity act) throws InterruptedException, AlgoException {
        final MergeAnnotationTracksParameters params = new MergeAnnotationTracksParameters(getParameters());

        final FeatureTrack firstInputTrack = inputTracks.get(0);
        final Genome genome = firstInputTrack.getGenome();
        final Set<Chromosome> chromosomes = genome.getChromosomes();
        final String mergedTrackName = AlgoOutputNamingTools.createExtraTaggedName(firstInputTrack.getName(), "merged");
        final FeatureTrackBuilder mergedTrackBuilder = FactoryManager.getInstance().getTrackFactory().createFeatureTrackBuilder(mergedTrackName, genome);
        tom.registerCleanupable(mergedTrackBuilder);

        // Collects the distinct track types, so the finished track gets their combined type from
        // FeatureTrackType.merge.
        final Set<FeatureTrackType> featureTrackTypes = new HashSet<FeatureTrackType>();
        for (FeatureTrack track : inputTracks) {
            featureTrackTypes.add((FeatureTrackType)track.getTrackType());
        }
        final MergeAnnotationTracksState state = new MergeAnnotationTracksState(act, chromosomes.size(), tom, inputTracks, mergedTrackBuilder);
        // With no chromosomes no work items run, and the builder is finished without any
        // tracklets.
        if (chromosomes.size() > 0) {
            int threadCount = params.threadCount.get();
            // Example: four requested threads and two chromosomes give two threads, one per
            // chromosome.
            if (threadCount > chromosomes.size()) {
                threadCount = chromosomes.size();
            }
            // Each call to createNextWorkItem wraps the next chromosome, in the set's iteration
            // order, in a work item; after the last chromosome the iterator is dropped.
            ParallelExecutor executor = new ParallelExecutor(chromosomes.size(), act) {
                Iterator<Chromosome> chromosomeIterator = chromosomes.iterator();

                @Override
                protected WorkItem createNextWorkItem() {
                    final MergeAnnotationTracklets nextWorkItem = new MergeAnnotationTracklets(state, chromosomeIterator.next());
                    if (!chromosomeIterator.hasNext()) {
                        chromosomeIterator = null;
                    }
                    return nextWorkItem;
                }
            };
            executor.executeInParallel("Mrg-annot-trx-", threadCount);

        }
        act.setProgress(1.0);
        // Finished after the parallel run, with the combined type of all input tracks.
        final FeatureTrack mergedFeatureTrack = (FeatureTrack) mergedTrackBuilder.finish(FeatureTrackType.merge(featureTrackTypes));
        tom.deregisterCleanupable(mergedTrackBuilder);
        return mergedFeatureTrack;
    }

    /**
     * Data shared by all work items of one merge: the parent activity, the chromosome count that
     * splits it, the temporary object manager, a read-only view of the input tracks and the
     * builder that collects each chromosome's tracklet.
     */
    static final class MergeAnnotationTracksState {
        private final Activity act;
        private final int chromosomeCount;
        final TemporaryObjectManager tom;
        private final List<FeatureTrack> inputTracks;
        private final FeatureTrackBuilder mergedTrackBuilder;

        MergeAnnotationTracksState(Activity act, int chromosomeCount, TemporaryObjectManager tom,
                                   List<FeatureTrack> inputTracks, FeatureTrackBuilder mergedTrackBuilder) {
            this.act = act;
            this.chromosomeCount = chromosomeCount;
            this.tom = tom;
            // An unmodifiable view, so work items cannot change the list, although changes to the
            // caller's list would still show through.
            this.inputTracks = Collections.unmodifiableList(inputTracks);
            this.mergedTrackBuilder = mergedTrackBuilder;
        }

        Activity getChildActivity() {
            // Each chromosome's child activity gets an equal share; with 24 chromosomes each
            // receives 1/24. The count is nonzero whenever work items exist, since merge creates
            // them only for a non-empty chromosome set.
            return act.getChildActivity(1.0/(double)chromosomeCount);
        }

        List<FeatureTrack> getInputTracks() {
            return inputTracks;
        }

        void addMergedTracklet(FeatureTracklet mergedTracklet) {
            // Called from each work item's flushResults, adding one chromosome's tracklet to the
            // shared builder.
            mergedTrackBuilder.add(mergedTracklet);
        }
    }
}
