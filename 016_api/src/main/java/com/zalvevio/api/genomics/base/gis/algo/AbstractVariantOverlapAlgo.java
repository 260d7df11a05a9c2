/*
 * Builds a new variant track by pairing each variant of an input track with the items of parameter
 * tracks that overlap it, and passing each pair to a VariantProcessor that returns a new variant
 * or null to drop it. checkParametersAndInput accepts only variant or feature-based variant tracks
 * whose genomes are compatible. For each input, createTrack first converts feature tracks or
 * old-version variant tracks on the fly. It then runs one TrackletCreator per chromosome in
 * parallel, and all of them share one TrackCreationState holding the track builder, the progress
 * and the filter and result counters. Each worker builds its tracklet in doWork and hands it to
 * the shared builder in flushResults; once all have run, the track is finished and the temporary
 * conversion tracks are released.
 */
package com.zalvevio.api.genomics.base.gis.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.algorithms.variation.IllegalCodonStateException;
import com.zalvevio.api.clc.algorithms.variation.conversion.VariationInfoConversionTrack;
import com.zalvevio.api.clc.algorithms.variation.mnvconversion.MnvConversionTrack;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clc.util.parallel.ParallelExecutor;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.Versionable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FilterHomozygousReferenceVariants;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Subclasses supply processVariant, which is the default processor, and the output channel;
 * getParameterTracks from the superclass provides the tracks that are overlapped.
 */
public abstract  class AbstractVariantOverlapAlgo extends AbstractTrackOverlapAlgo implements VariantProcessor {
    static final Logger LOG = ClcLogger.getLogger(ClcLogger.Algo, AbstractVariantOverlapAlgo.class);
    static final int DEFAULT_THREAD_COUNT = 1;
    /**
     * Replaced by each createTrack call; the count suppliers passed in calculate read it only when
     * called, so they report on the track created most recently.
     */
    TrackCreationState state;
    /**
     * Builders and finished tracklets are registered here while in progress and deregistered once
     * handed on, so disposeAll in calculate releases only what a failed run left behind.
     */
    protected TemporaryObjectManager tom = new TemporaryObjectManager();

    public AbstractVariantOverlapAlgo(ApplicationContext applicationContext, ClcLocalizable localizable) {
        super(applicationContext, localizable);
    }

    public AbstractVariantOverlapAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        // An empty input is reported here, and the loop below then does nothing.
        KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
        if (!inputObjectsIterator.hasNext())
            problems.put("At least one input track must be provided");

        // Taken from the first valid input; every later valid input is compared against it, while
        // invalid inputs are skipped for the comparison.
        Genome genome = null;
        TypeTrackSpec featureBasedVariantTrackSpec = new TypeTrackSpec("Feature-based variant track", FeatureTrackType.VARIATION);
        while (inputObjectsIterator.hasNext()) {
            ClcObject input = inputObjectsIterator.next();
            // Accepted inputs are VariantTrack instances or tracks that satisfy the VARIATION type
            // spec; everything else is reported by name.
            if (!(input instanceof Track) || !((input instanceof VariantTrack) || featureBasedVariantTrackSpec.isSatisfied((Track) input))) {
                problems.put("Input object (" + input.getName() + ") was not a variant track or a feature-based variant track.");
            } else if (genome == null) {
                genome = ((Track) input).getGenome();
            } else {
                if (!genome.isCompatible(((Track) input).getGenome()))
                    problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
            }
        }
        try {
            List<Track<?>> parameterTracks = getParameterTracks();
            for (Track<?> track : parameterTracks) {
                // If no valid input was found, genome stays null and every parameter track is
                // reported as incompatible.
                if (genome == null || !genome.isCompatible(track.getGenome())) {
                    problems.put("The genome of parameter track (" + track.getName() + ") is not compatible with the genome of the input object(s).");
                }
            }
        } catch (AlgoException e) {
            problems.put("Unable to retrieve parameter tracks");
        }
    }

    /**
     * Converts the input to a VariantTrack view, then delegates to the overridable overload.
     */
    private VariantTrack createTrack(ClcObject inputTrack, Activity activity) throws InterruptedException, AlgoException {
        VariantTrack mainVariantTrack;
        if (inputTrack instanceof VariantTrack) {
            mainVariantTrack = getOnTheFlyMnvTrack((VariantTrack) inputTrack);
        } else if (inputTrack instanceof FeatureTrack) {
            mainVariantTrack = createOnTheFlyVariantTrack((FeatureTrack) inputTrack);
        } else {
            // should never happen
            throw new IllegalStateException("Illegal type of input track: " + inputTrack.getClass());
        }
        // Usage is raised only on a wrapper created here, never on the caller's input, and the
        // finally block lowers it by exactly the same condition, so the count stays balanced even
        // if creation throws.
        if (mainVariantTrack != inputTrack) mainVariantTrack.increaseUsage();
        try {
            return createTrack(mainVariantTrack, activity);
        } finally {
            if (mainVariantTrack != inputTrack) mainVariantTrack.decreaseUsage();
        }
    }

    /**
     * Subclasses may override this to pass their own parameter tracks, flank size or processor to
     * the five-argument overload.
     */
    protected VariantTrack createTrack(VariantTrack inputTrack, Activity activity) throws InterruptedException, AlgoException {
        // default implementation, using the algo's own parameter tracks and no window flank
        activity.setCurrentActivity("Retrieving parameters");
        List<Track<?>> parameterTracks = getParameterTracks();
        return createTrack(inputTrack, parameterTracks, 0, this, activity);
    }

    /**
     * Creates fresh shared state for this track, then runs one work item per chromosome and
     * finishes the track once all items have been flushed. Runtime exceptions from the workers
     * come back wrapped as AlgoException, and temporary conversion tracks are released in the
     * finally block whether or not creation succeeded.
     */
    protected VariantTrack createTrack(VariantTrack inputTrack, List<Track<?>> parameterTracks, int windowFlankSize, VariantProcessor processor, Activity activity) throws InterruptedException, AlgoException {
        state = new TrackCreationState(inputTrack, parameterTracks, windowFlankSize, processor, getOutputTag(), activity, tom);
        try {
            Set<Chromosome> chromosomes = inputTrack.getGenome().getChromosomes();
            // one work item per chromosome
            ParallelExecutor executor = new ParallelExecutor(chromosomes.size(), activity) {
                // The executor is created for chromosomes.size() items, matching the number of
                // elements this iterator yields.
                Iterator<Chromosome> chrIt = chromosomes.iterator();

                @Override
                protected WorkItem createNextWorkItem() {
                    return new TrackletCreator(AbstractVariantOverlapAlgo.this.state, chrIt.next());
                }
            };
            activity.setCurrentActivity("Processing chromosomes");
            // The thread count is capped at the chromosome count by getThreadCount.
            executor.executeInParallel(getName() + "-", getThreadCount(chromosomes.size()));
            // Only reached after every work item has added its tracklet to the shared builder.
            VariantTrack newTrack = state.finishNewTrack();
            activity.setProgress(1.0);
            return newTrack;
        } catch (RuntimeException rte) {
            throw new AlgoException(rte);
        } finally {
            state.cleanUpTempTracks();
        }
    }

    /**
     * Shared state of one track creation, used by the per-chromosome workers.
     */
    static class TrackCreationState {
        /**
         * Conversion wrappers made for parameter tracks by the workers; each holds one usage that
         * cleanUpTempTracks releases.
         */
        private List<Track<?>> tempTracksToBeCleanedUp = new ArrayList<>();

        private VariantTrackBuilder trackBuilder;
        private final VariantTrack mainVariantTrack;
        private final long genomeLength;
        private final TemporaryObjectManager tom;

        private final List<com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track<?>> parameterTracks;
        private final int windowFlankSize;
        private final VariantProcessor processor;
        private final Activity activity;
        /**
         * Base pairs processed so far, summed over all chromosomes and measured against
         * genomeLength.
         */
        private AtomicLong progress = new AtomicLong(0);

        protected final long bpBetweenProgressUpdates;
        protected volatile long nextProgressUpdateAt;
        private AtomicInteger filterCount = new AtomicInteger(0);
        private AtomicInteger resultCount = new AtomicInteger(0);

        public TrackCreationState(VariantTrack inputTrack, List<Track<?>> parameterTracks, int windowFlankSize, VariantProcessor processor, String outputTag, Activity activity, TemporaryObjectManager tom) {
            Genome theGenome = inputTrack.getGenome();
            trackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder(
                    AlgoOutputNamingTools.createExtraTaggedName(inputTrack.getName(), outputTag),
                    theGenome
            );
            this.tom = tom;
            tom.registerCleanupable(trackBuilder);
            this.mainVariantTrack = inputTrack;
            this.genomeLength = theGenome.getLength();
            this.parameterTracks = parameterTracks;
            this.windowFlankSize = windowFlankSize;
            this.processor = processor;
            this.activity = activity;
            // For example, a genome of 3,000,000,000 bp gives an update every 30,000,000 bp; a
            // genome shorter than 100 bp would give 0, which is raised to 1.
            long bpBetweenProgressUpdates = genomeLength / 100; // update every 1%
            if (bpBetweenProgressUpdates == 0) bpBetweenProgressUpdates = 1; // at least one bp between updates
            this.bpBetweenProgressUpdates = bpBetweenProgressUpdates;
            this.nextProgressUpdateAt = bpBetweenProgressUpdates; // start after 1 percent
        }

        public List<Track<?>> getParameterTracks() {
            return this.parameterTracks;
        }

        public void addTempTrackToBeCleanedUp(Track<?> realTrack) {
            tempTracksToBeCleanedUp.add(realTrack);
        }

        public int getWindowFlankSize() {
            return windowFlankSize;
        }

        public VariantTracklet getMainVariantTracklet(Chromosome chr) {
            return mainVariantTrack.getTracklet(chr);
        }

        /**
         * The processor returns a new Variant to keep or null to filter the item out.
         */
        public Variant processVariant(TrackOverlapElement<Variant> overlapElement) throws AlgoException {
            return processor.processVariant(overlapElement.getItem(), overlapElement.getOverlappingItems());
        }

        public void addFiltered(int delta) {
            filterCount.addAndGet(delta);
        }

        void addResults(int delta) {
            resultCount.addAndGet(delta);
        }

        public void addVariantTracklet(VariantTracklet newVariantTracklet) {
            trackBuilder.add(newVariantTracklet);
        }

        /**
         * The builder is deregistered only after finish succeeds, so a failed finish still leaves
         * it for the cleanup manager.
         */
        VariantTrack finishNewTrack() {
            VariantTrack newTrack = trackBuilder.finish();
            tom.deregisterCleanupable(trackBuilder);
            return newTrack;
        }

        /**
         * Lowers the usage that each worker raised on the conversion wrappers it created.
         */
        void cleanUpTempTracks() {
            for (Track<?> track : tempTracksToBeCleanedUp) {
                track.decreaseUsage();
            }
        }

        /**
         * Progress is reported at most about once per interval. For example, with an interval of
         * 100, oldProgress 90 and delta 30, newProgress is 120, which reaches the threshold of
         * 100, so progress is reported and the next threshold becomes max(190, 121) = 190.
         */
        public void addRelativeProgress(int progressDelta) {
            long oldProgress = progress.get();
            long newProgress = progress.addAndGet(progressDelta);
            if (newProgress >= nextProgressUpdateAt) {
                activity.setProgress(newProgress, genomeLength);
                // next update one interval after the old progress, but at least one bp ahead of the new progress,
                // since several threads may have increased progress since oldProgress was retrieved
                nextProgressUpdateAt = Math.max(oldProgress + bpBetweenProgressUpdates, newProgress + 1);
            }
        }

        public int getFilterCount() {
            return filterCount.get();   // atomic value, so the get is safe
        }

        public int getResultCount() {
            return resultCount.get();   // atomic value, so the get is safe
        }
    }

    /**
     * One instance per chromosome: doWork builds the output tracklet, and flushResults then adds
     * it to the shared track builder.
     */
    private class TrackletCreator extends WorkItem {
        final TrackCreationState state;
        final Chromosome chr;
        VariantTracklet newVariantTracklet;
        /**
         * Position within this chromosome already reported to the shared progress, so that only
         * the difference is added each time.
         */
        int localProgress = 0;

        TrackletCreator(TrackCreationState state, Chromosome chr) {
            this.state = state;
            this.chr = chr;
        }

        @Override
        protected void doWork() throws AlgoException, InterruptedException {
            // Parameter tracks are converted in the same way as the input, giving one tracklet per
            // parameter track in the same order.
            List<Tracklet<?>> paramTracklets = new ArrayList<>();
            for (Track<?> paramTrack : state.getParameterTracks()) {
                Object paramSource = paramTrack;
                // A VARIATION feature track is viewed as variants; a variant track below version
                // 1.0 gets the MNV conversion wrapper.
                if (paramTrack.getTrackType().equals(FeatureTrackType.VARIATION)) {
                    paramSource = createOnTheFlyVariantTrack((FeatureTrack) paramTrack);
                } else {
                    if (paramTrack instanceof VariantTrack) {
                        paramSource = getOnTheFlyMnvTrack((VariantTrack) paramTrack);
                    }
                }
                // A new wrapper is pinned and recorded so that createTrack's finally releases it
                // after all chromosomes are done.
                if (paramSource != paramTrack) {
                    ((Track) paramSource).increaseUsage();
                    state.addTempTrackToBeCleanedUp((Track) paramSource);
                }
                paramTracklets.add((Tracklet) ((Track) paramSource).getTracklet(chr));
                checkStop();
            }

            // Each element pairs one variant of the main tracklet with iterators over the
            // parameter items within the flank window.
            Iterator<TrackOverlapElement<Variant>> overlapIterator = createTrackOverlapIterator(state.getWindowFlankSize(), state.getMainVariantTracklet(chr), paramTracklets);
            Object builder;
            // When pruning, the wrapper drops homozygous reference variants itself, so the builder
            // may store fewer variants than are added to it.
            if (pruneHomozygousReferenceVariants()) {
                builder = new FilterHomozygousReferenceVariants(
                        FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(chr)
                );
            } else {
                builder = FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(chr);
            }
            // Registered so that the cleanup manager disposes the builder if processing throws
            // before finish.
            state.tom.registerCleanupable((Cleanupable) builder);

            int addCount = 0;
            while (overlapIterator.hasNext()) {
                TrackOverlapElement<Variant> next = overlapIterator.next();
                TrackItem<Variant> nextItem = next.getItem();
                // Progress is reported at the start position of the current variant.
                this.setLocalProgress(nextItem.getStart());
                Variant resVariant;
                try {
                    resVariant = state.processVariant(next);
                } catch (IllegalCodonStateException e) {
                    throw new AlgoException(e);
                }
                // An identity check: the processor must return a new object or null, never the
                // input variant itself.
                if (resVariant == nextItem.get()) {
                    throw new AssertionError("The algo should create new variants. Never modify existing ones!");
                } else if (resVariant != null)   // null when the processor filtered the variant
                {
                    ((VariantTrackletBuilder) builder).add(resVariant);
                    addCount++;
                } else
                    state.addFiltered(1);
                checkStop();
            }

            // Variants removed by the pruning wrapper count as filtered; for example, 10 added and
            // 7 actually stored gives 7 results and 3 more filtered.
            if (builder instanceof FilterHomozygousReferenceVariants) {
                int actualAdds = ((FilterHomozygousReferenceVariants) builder).getActualAdds();
                state.addResults(actualAdds);
                state.addFiltered(addCount - actualAdds);
            } else {
                state.addResults(addCount);
            }

            // Only iterators that implement Cleanupable hold resources to release.
            if (overlapIterator instanceof Cleanupable) {
                ((Cleanupable) overlapIterator).cleanup();
            }
            // The finished tracklet replaces the builder in the cleanup manager until flushResults
            // hands it to the track builder.
            this.newVariantTracklet = ((VariantTrackletBuilder) builder).finish();
            state.tom.deregisterCleanupable((Cleanupable) builder);
            state.tom.registerClcObject(newVariantTracklet);
        }

        @Override
        protected void flushResults() {
            // Moving progress to the chromosome length means each chromosome contributes its full
            // length once it is done, whatever the position of its last variant.
            state.addVariantTracklet(newVariantTracklet);
            state.tom.deregisterClcObject(newVariantTracklet);
            setLocalProgress(chr.getLength());
        }

        /**
         * For example, moving from localProgress 1000 to 1500 adds 500 to the shared total.
         */
        private void setLocalProgress(int newProgress) {
            int progressDelta = newProgress - localProgress;      // assume non-negative increase
            this.state.addRelativeProgress(progressDelta);       // thread-safe; state object is shared
            this.localProgress = newProgress;
        }
    }

    /**
     * Looks for the available-threads key among the parameter keys. An Integer value of 8 with 3
     * chromosomes gives 3, while a missing key, a null value or a non-Integer value gives
     * DEFAULT_THREAD_COUNT.
     */
    protected int getThreadCount(int chromosomeCount) {
        // look at the parameter keys and find the available-threads key
        AlgoParametersInterpreter interpreter = getInterpreter(getParameters());
        Collection<Key<?>> keyObjects = interpreter.getKeyObjects();
        for (Key<?> key : keyObjects) {
            String keyName = key.getKey();
            if (keyName.equals("resources-key-available-threads")) {
                Object threadCountAsObject = key.get();
                if (threadCountAsObject == null) {
                    LOG.info(getClass().getName() + ": threadCount key has no value");
                    return DEFAULT_THREAD_COUNT;
                }
                if (threadCountAsObject instanceof Integer) {
                    int threadCount = (Integer) threadCountAsObject;
                    if (threadCount > chromosomeCount)
                        threadCount = chromosomeCount;  // max usable number of threads
                    return threadCount;
                } else {
                    LOG.info(getClass().getName() + ": threadCount parameter has type " + threadCountAsObject.getClass().getName() + ", must be Integer");
                    return DEFAULT_THREAD_COUNT;
                }
            }
        }
        LOG.info(getClass().getName() + ": No threadCount parameter");
        return DEFAULT_THREAD_COUNT;
    }

    /**
     * Builds one cursor per parameter tracklet, in list order, plus one for the main tracklet.
     */
    protected Iterator<TrackOverlapElement<Variant>> createTrackOverlapIterator(int windowFlankSize, VariantTracklet mainTracklet, List<com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet<?>> paramTracklets) {
        List<TrackCursor<?>> paramCursors = new ArrayList<>();
        for (Tracklet<?> tracklet : paramTracklets) {
            paramCursors.add(tracklet.getCursor());
        }
        return new TrackOverlapIterator<>(windowFlankSize, mainTracklet.getCursor(), paramCursors);
    }

    /**
     * Override this method if algo must create tracks that include homozygous reference variants
     */
    protected boolean pruneHomozygousReferenceVariants() {
        // When true, the tracklet builder is wrapped so that homozygous reference variants are
        // dropped and counted as filtered.
        return true;
    }

    /**
     * Wraps the feature track so that its items are read as variants.
     */
    protected static final VariantTrack createOnTheFlyVariantTrack(FeatureTrack track) {
        return new VariationInfoConversionTrack(track);
    }

    // some variant tracks require conversion to appear as more recent versions of the track type
    protected static final VariantTrack getOnTheFlyMnvTrack(VariantTrack track) {
        // Only tracks that report a version, and only versions below 1.0, are wrapped; all others
        // are returned unchanged.
        if (track instanceof Versionable && ((Versionable)track).getVersion() < 1.0) {
            return new MnvConversionTrack(track);
        }
        return track;
    }

    /**
     * Converts a feature-based variant track into a built variant track
     *
     * @param track the feature-based variant track to convert
     * @return the created track
     */
    protected static final VariantTrack createConvertedVariantTrack(FeatureTrack track) {
        // The on-the-fly view is pinned while every chromosome's variants are copied in cursor
        // order into tracklet builders, and it is released in finally even if copying fails.
        Genome genome = track.getGenome();
        VariantTrack onTheFlyTrack = createOnTheFlyVariantTrack(track);
        try {
            onTheFlyTrack.increaseUsage();
            VariantTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder(track.getName(), genome);
            Set<Chromosome> chromosomes = genome.getChromosomes();
            for (Chromosome chr : chromosomes) {
                TrackCursor<Variant> cursor = onTheFlyTrack.getTracklet(chr).getCursor();
                VariantTrackletBuilder trackletBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(chr);
                while (cursor.hasNext()) {
                    trackletBuilder.add(cursor.next().get());
                }
                trackBuilder.add(trackletBuilder.finish());
            }
            return trackBuilder.finish();
        } finally {
            onTheFlyTrack.decreaseUsage();
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        try {
            // The filter and result counts are read only when calculateDo calls the suppliers, so
            // they come from the state of the last track created.
            this.calculateDo(handler, this::createTrack, () -> this.state.getFilterCount(), () -> this.state.getResultCount(), getTrackOutputChannel(), tom);
        } finally {
            // Disposes any builders or tracklets still registered, which happens when a run fails
            // part-way.
            tom.disposeAll();
        }
    }

    @Override
    protected boolean mentionFilteredItems() {
        // Filtered variants are counted by the workers both when the processor returns null and
        // when pruning drops them.
        return true;
    }

    /**
     * Subclasses define the channel on which the created variant track is output.
     */
    protected abstract ChannelDescription<VariantTrack> getTrackOutputChannel();

    @Override
    public abstract Variant processVariant(TrackItem<Variant> item, List<Iterator<TrackItem<?>>> overlappingItems) throws AlgoException;
}
