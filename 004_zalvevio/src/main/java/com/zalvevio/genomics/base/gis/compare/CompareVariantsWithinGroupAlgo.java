/*
 * Builds one variant track that keeps only the variants carried by at least a threshold percentage
 * of the input variant tracks, and annotates each kept variant with sample counts and frequencies.
 * calculate gathers the inputs and converts feature tracks. mergeTracks then lets worker threads
 * claim chromosomes one at a time. For each chromosome, mergeChromosome walks every track's
 * variants in position order through CursorMerger and looks each one up in every track through a
 * TrackMatcher. Variants that pass the threshold go through OverlapMerger, which drops duplicates
 * and releases the rest in start order into the chromosome's tracklet. The workers share
 * temporaryObjects, the threshold field and the track builder, and put finished tracklets into the
 * builder under a lock.
 */
package com.zalvevio.genomics.base.gis.compare;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algorithms.variation.conversion.VariationInfoConversionTrack;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FilterHomozygousReferenceVariants;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationType;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.api.genomics.base.algo.comparevariantswithingroup.CompareVariantTracksParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Merges Variant tracks based on number of samples that must have variant at given location.
 */
@Exclusive
public class CompareVariantsWithinGroupAlgo extends Algo {
    public static final String SHARED_VARIANTS_TITLE = "Identify Shared Variants";
    public static final String GROUP_NAME_KEY = "compare_variants_within_group_name";
    /**
     * Annotation keys written on each emitted variant; mergeVariants reads SAMPLE_COUNT,
     * TOTAL_SAMPLES, SAMPLE_FREQUENCY and ORIGIN_TRACKS back from a variant.
     */
    public static final String ORIGIN_TRACKS = "Origin tracks";
    public static final String SAMPLE_COUNT = "Sample count";
    public static final String TOTAL_SAMPLES = "Total number of samples";
    public static final String SAMPLE_FREQUENCY = "Sample frequency";
    public static final String HOMOZYGOUS_FREQUENCY = "Homozygous sample frequency";
    public static final String HETEROZYGOUS_FREQUENCY = "Heterozygous sample frequency";
    public static final String MEAN_ALLELE_FREQUENCY = "Mean allele frequency";

    public static long BUILD_ID=6950062L;

    /**
     * The input takes one or more tracks (AT_LEAST_ONE); the single merged result is also posted
     * to MERGED_CHANNEL.
     */
    public static final ChannelDescription<VariantTrack> INPUT_CHANNEL = new ChannelDescription<VariantTrack>("Variant Tracks", "Variant Tracks", VariantTrack.class, "input-compare-variant-track", Multiplicity.AT_LEAST_ONE);
    public static final ChannelDescription<VariantTrack> MERGED_CHANNEL = new ChannelDescription<VariantTrack>("Merged Track", "Merged Track", VariantTrack.class, "merged-compare-variant-track");

    /**
     * Holds conversion tracks and builders made during a run, so that the finally block in
     * calculate can dispose of them even when merging fails.
     */
    final TemporaryObjectManager temporaryObjects = new TemporaryObjectManager();
    /**
     * Minimum percentage, on a 0 to 100 scale, of tracks that must carry a variant;
     * mergeChromosome compares it against ratio.
     */
    private int threshold;

    public CompareVariantsWithinGroupAlgo(ApplicationContext applicationContext, ClcLocalizable localizable) {
        super(applicationContext, localizable);
        this.addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
        this.addOutputChannel(MERGED_CHANNEL.createDefaultOutputChannel());
    }

    public CompareVariantsWithinGroupAlgo(ApplicationContext appContext) {
        this(appContext, null);
    }

    /**
     * Accepts a VariantTrack, or a FeatureTrack whose feature types include VARIATION; && binds
     * tighter than ||, so the cast only runs after the FeatureTrack instanceof check succeeds.
     */
    private boolean isVariantInput(ClcObject o) {
        return o instanceof VariantTrack ||
                o instanceof FeatureTrack && ((FeatureTrack) o).getFeatureTypes().contains(FeatureTypes.VARIATION);
    }

    /**
     * Also used by getInterpreter, so parameter interpretation and calculate read the same
     * parameter class.
     */
    protected CompareVariantTracksParameters createParameters(AlgoParameters parameters) {
        return new CompareVariantTracksParameters(parameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> pks) {
        // Reports the first non-variant input and stops scanning. Each later track whose genome is
        // incompatible with the first track's genome adds its own message, so the same message can
        // appear several times.
        KnownEndIterator items = getInputObjectsIterator();
        Genome genome = null;
        while (items.hasNext()) {
            ClcObject thing = (ClcObject) items.next();
            if (!isVariantInput(thing)) {
                pks.put("Invalid input (only accepts variant tracks)");
                break;
            }
            Track input = (Track) thing;
            if (genome == null)
                genome = input.getGenome();
            if (!genome.isCompatible(input.getGenome())) {
                pks.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
                continue;
            }
        }
    }

    @Override
    public String getName() {
        return getString(GROUP_NAME_KEY, "Identify Shared Variants");
    }

    @Override
    public String getClassKey() {
        return "compare_variants_within_group";
    }

    @Override
    public double getVersion() {
        return 1.3;
    }

    /**
     * Expects a percentage; mergeChromosome keeps a variant when its match ratio is greater than
     * or equal to this value.
     */
    public void setThreshold(int percentage) {
        threshold = percentage;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {

        Activity progress = this.getActivity();
        // Feature tracks are wrapped in VariationInfoConversionTrack so the merge code sees only
        // VariantTrack; the wrapper's usage is raised and it is registered as temporary so it is
        // released after the run.
        List<VariantTrack> input = new ArrayList<VariantTrack>();
        KnownEndIterator trackIterator = getInputObjectsIterator();
        while (trackIterator.hasNext()) {
            ClcObject thing = (ClcObject) trackIterator.next();
            if (!isVariantInput(thing))
                throw new AlgoException("Invalid input (only accepts variant tracks)");
            VariantTrack track;
            if (thing instanceof FeatureTrack) {
                track = new VariationInfoConversionTrack((FeatureTrack) thing);
                track.increaseUsage();
                temporaryObjects.registerClcObject(track);
            }
            else
                track = (VariantTrack) thing;
            input.add(track);
        }

        try {
            progress.setCurrentActivity("Comparing Variant tracks");
            // The threshold has to be set before mergeTracks, because the worker threads read the
            // field while comparing ratios.
            setThreshold(new CompareVariantTracksParameters(this.getParameters()).getThreshold());
            // Merging gets 90% of the progress; the remainder is reached by setProgress(1.0) once
            // the output is posted.
            VariantTrack temp = mergeTracks(input, progress.getChildActivity(.9));
            temp.startNoUndoBlock();
            temp.addHistory(AlgoHistoryTools.createEnrichedEntry(temp, this));
            temp.endNoUndoBlock();
            outputHandler.postOutputObjects(CreateList.of(temp), this);
            this.postToChannel(MERGED_CHANNEL, temp);
            // Converted input tracks are disposed right after posting; the finally block then
            // disposes of whatever is left, including builders on the failure path.
            this.temporaryObjects.disposeAll(VariantTrack.class);
            progress.setProgress(1.0);
        } finally {
            this.temporaryObjects.disposeAll();
        }
    }

    /**
     * Sets up worker threads that merge chromosome input
     */
    public VariantTrack mergeTracks(List<VariantTrack> tracks, Activity progress) throws AlgoException, InterruptedException {
        // The output takes the first track's genome and name plus " (compared)", e.g. "Sample A"
        // becomes "Sample A (compared)"; the list must be non-empty or get(0) throws.
        final Genome genome = tracks.get(0).getGenome();
        final List<VariantTrack> inputTracks = tracks;
        String name = tracks.get(0).getName() + " (compared)";
        final VariantTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder(name, genome);
        // Registered so that calculate's finally can clean it up if a worker fails before finish;
        // it is deregistered once finish returns.
        temporaryObjects.registerCleanupable(trackBuilder);
        // Shared counter from which workers claim chromosome indices; each getAndIncrement hands
        // out a distinct index, so exactly one worker merges each chromosome.
        final AtomicInteger chromosomeIndexer = new AtomicInteger(0);
        int chrIndex = 0;
        final Activity activity = progress;
        final int threadCount = Platform.getProcessorCount();
        ExecutorService threadService = Executors.newFixedThreadPool(threadCount);
        CompletionService taskService = new ExecutorCompletionService(threadService);
        final AtomicInteger threadId = new AtomicInteger(0);
        // One task per processor. Each task keeps claiming chromosomes until the counter passes
        // the genome size, so the task count need not match the chromosome count.
        for (int j = 0; j < threadCount; j++) {
            taskService.submit(new Callable<Object>(){
                @Override
                public Object call() throws Exception {
                    Thread.currentThread().setName("CompareVariantTracksAlgoWorker-" + threadId.getAndIncrement());
                    mergeChromosome(genome, inputTracks, chromosomeIndexer, trackBuilder, activity);
                    return null;
                }
            });
        }

        // shutdown only refuses new submissions; tasks already submitted keep running.
        threadService.shutdown();
        // Waits for every submitted task. On the first failure the other workers are interrupted
        // and awaited before the cause is raised: an AlgoException is rethrown as is, an
        // interruption restores this thread's interrupt flag, and anything else is wrapped in an
        // AlgoException.
        for (int j = 0; j < threadCount; j++) {
            try {
                taskService.take().get();
            } catch (ExecutionException ex) {
                Throwable cause = ex.getCause();
                threadService.shutdownNow();
                threadService.awaitTermination(365L, TimeUnit.DAYS);
                if (cause instanceof InterruptedException) Thread.currentThread().interrupt();
                else if (cause instanceof AlgoException) throw (AlgoException)cause;
                else throw new AlgoException(cause);
            }
        }
        // finish runs only after all workers have returned, so by then every chromosome's tracklet
        // has been put.
        VariantTrack toReturn = trackBuilder.finish();
        temporaryObjects.deregisterCleanupable(trackBuilder);
        return toReturn;
    }

    /**
     * This reads through the contributing tracks, in a sort of a merge sort. It
     * feeds the matches to a track matcher for each contributing track, reads
     * the match, and buffers the next item until there are no longer any pending
     * variants which preceed the buffered object. This enables it to catch the
     * need to match two items in a row from the same track when at a known frequency.
     */
    private void mergeChromosome(Genome genome, List<VariantTrack> inputTracks, AtomicInteger chromosomeIndexer, VariantTrackBuilder trackBuilder, Activity activity) throws InterruptedException {
        final int genomeSize = genome.size();
        final long genomeLength = genome.getLength();
        // Each pass claims one chromosome; the loop ends once the claimed index reaches
        // genome.size().
        for (;;) {
            activity.checkStop();
            final int chrIndex = chromosomeIndexer.getAndIncrement();
            if (chrIndex >= genomeSize) break;
            final Chromosome chromosome = genome.chromosome(chrIndex);
            final long chromosomeLength = chromosome.getLength();
            // Progress is weighted by the chromosome's share of the genome length; e.g. a 50 Mb
            // chromosome in a 3000 Mb genome gets about 1.7% of this activity.
            Activity chromosomeProgress = activity.getChildActivity((double)chromosomeLength / (double)genomeLength);
            List<Pair<Variant, String>> values = new ArrayList<Pair<Variant, String>>();
            List<TrackMatcher> matchers = new ArrayList<TrackMatcher>(inputTracks.size());
            // The wrapper filters homozygous reference variants out as they are added to the
            // tracklet.
            VariantTrackletBuilder trackletBuilder = new FilterHomozygousReferenceVariants(FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(chromosome));
            temporaryObjects.registerCleanupable(trackletBuilder);
            // CursorMerger yields every variant from every track on this chromosome in start and
            // end order. The matchers hold a separate cursor per track, in input order, so each
            // track is searched on its own, including the track the candidate came from.
            CursorMerger cursors = new CursorMerger(inputTracks, chromosome);
            matchers.clear();
            for (VariantTrack inputTrack : inputTracks) {
                matchers.add(new TrackMatcher(inputTrack.getTracklet(chromosome)));
            }
            OverlapMerger overlappingVariants = new OverlapMerger();
            byte progressCounter = 0;
            while (cursors.hasPending()) {
                Variant current = cursors.next().get();
                int matchCount = 0;
                int homozygousCount = 0;
                int heterozygousCount = 0;
                double freq = 0.0;
                progressCounter++;

                // progressCounter is a byte, so it wraps back to zero after 256 increments (127 to
                // -128 to 0); the stop check and progress update therefore run once per 256
                // candidates.
                if (progressCounter == 0) {
                    chromosomeProgress.checkStop();
                    chromosomeProgress.setProgress(current.getSequenceAlteration().getStart(), chromosomeLength);
                }
                boolean freqAvailable = true;
                values.clear();
                for (TrackMatcher trackMatcher : matchers) {
                    Variant overlap = trackMatcher.findOverlap(current);
                    if (overlap != null) {
                        String trackName = trackMatcher.getTrackName();
                        values.add(Pair.of(overlap, trackName));
                        matchCount++;
                        if (Zygosity.Homozygous == overlap.getZygosity()) homozygousCount++;
                        if (Zygosity.Heterozygous == overlap.getZygosity()) heterozygousCount++;
                        Double f = frequencyOf(overlap);
                        if (f == null) {
                            freqAvailable = false; // The mean allele frequency is only reported if every match has one
                            continue;
                        }
                        freq += f;
                    }
                }
                // Percentage of tracks with a match; e.g. 2 of 3 tracks gives 66.7, which passes a
                // threshold of 50 but not 70.
                double ratio = 100.0 * matchCount / matchers.size();

                // Now add the matched sequence alteration if it is above the threshold
                if (ratio >= this.threshold && !overlappingVariants.isDuplicate(current)) {
                    // The emitted variant takes the candidate's alteration and zygosity, and
                    // gathers db xrefs and origin track names from every matched track.
                    Variant suggestion = new MappingVariant(current.getSequenceAlteration(), current.getZygosity(), LinkageGroupImpl.createLinkageGroupNone());
                    for (Pair<Variant, String> target : values) {
                        for (String reference : target.left().getDbXrefs())
                            suggestion.addDbXref(reference);
                    }

                    for (Pair<Variant, String> m : values) {
                        suggestion.addAnnotation(ORIGIN_TRACKS, m.right());
                    }
                    suggestion.addAnnotation(SAMPLE_COUNT, matchCount);
                    suggestion.addAnnotation(TOTAL_SAMPLES, matchers.size());
                    suggestion.addAnnotation(SAMPLE_FREQUENCY, ratio);
                    // Zygosity shares are relative to matching tracks only; e.g. 2 matches, one of
                    // them homozygous, gives 50.0.
                    suggestion.addAnnotation(HOMOZYGOUS_FREQUENCY, 100.0 * homozygousCount / matchCount);
                    suggestion.addAnnotation(HETEROZYGOUS_FREQUENCY, 100.0 * heterozygousCount / matchCount);
                    // The summed frequency is divided by the total track count, not the match
                    // count, so tracks without a match count as zero: 0.4 and 0.6 over 4 tracks
                    // give 0.25. If any matched variant had no frequency, the annotation is stored
                    // as null.
                    if (freqAvailable)
                        suggestion.addAnnotation(MEAN_ALLELE_FREQUENCY, freq / inputTracks.size());
                    else
                        suggestion.addAnnotation(MEAN_ALLELE_FREQUENCY, null);

                    // addAndFlush returns a list that its next call clears, so its contents are
                    // added to the tracklet straight away.
                    for (Variant completed : overlappingVariants.addAndFlush(suggestion)) {
                        trackletBuilder.add(completed);
                    }
                }
            }
            // After the last candidate, flush releases everything OverlapMerger still holds.
            for (Variant added : overlappingVariants.flush()) {
                trackletBuilder.add(added);
            }
            // Add a real version of tracklet when done, avoid locking for too long
            VariantTracklet toAdd = trackletBuilder.finish();
            temporaryObjects.deregisterCleanupable(trackletBuilder);
            synchronized (trackBuilder) {
                trackBuilder.put(chrIndex, toAdd);
            }
            chromosomeProgress.setProgress(1.0);
        }
    }

    /**
     * Only MappingVariant carries a frequency; any other variant gives null, which marks the mean
     * allele frequency as unavailable.
     */
    private static Double frequencyOf(Variant overlap) {
        if (overlap instanceof MappingVariant) return ((MappingVariant)overlap).getFrequency();
        return null; 
    }

    /** 
     * Provides a variant which has the annotations on the earliest of the passed variants.
     */
    public static Variant mergeVariants(List<Variant> variants) {
        // An empty list gives null. The chosen variant has the lowest start, with ties going to
        // the longest end; e.g. 10-12 heterozygous and 10-15 homozygous yield 10-15 with zygosity
        // Unknown, because the two zygosities differ.
        if (variants.size() == 0) return null;
        Variant earliest = variants.get(0);
        Zygosity zygosity = earliest.getZygosity();
        for (Variant variant : variants) {
            if (variant.getSequenceAlteration().getStart() < earliest.getSequenceAlteration().getStart()
                    || (variant.getSequenceAlteration().getStart() == earliest.getSequenceAlteration().getStart() && variant.getSequenceAlteration().getEnd() > earliest.getSequenceAlteration().getEnd()))
                earliest = variant;
            if (zygosity != variant.getZygosity()) zygosity = Zygosity.Unknown;
        }
        Variant result = new MappingVariant(earliest.getSequenceAlteration().createObject(), zygosity, LinkageGroupImpl.createLinkageGroupNone());
        // Db xrefs come from every variant, but the count and frequency annotations and the origin
        // tracks are copied from the chosen variant only.
        for (Variant variant : variants) {
            for (String reference : variant.getDbXrefs()) {
                result.addDbXref(reference);
            }
        }
        Set<Object> designators = earliest.getAnnotationKeys();
        if (designators.contains(SAMPLE_COUNT))
            result.addAnnotation(SAMPLE_COUNT, earliest.getFirstAnnotation(SAMPLE_COUNT));
        if (designators.contains(TOTAL_SAMPLES))
            result.addAnnotation(TOTAL_SAMPLES, earliest.getFirstAnnotation(TOTAL_SAMPLES));
        if (designators.contains(SAMPLE_FREQUENCY))
            result.addAnnotation(SAMPLE_FREQUENCY, earliest.getFirstAnnotation(SAMPLE_FREQUENCY));
        if (designators.contains(ORIGIN_TRACKS)) {
            // All old ones get stored -- this can potentially grow very long.
            Object[] origins = earliest.getAnnotation(ORIGIN_TRACKS);
            if (origins != null) for (Object o : origins) {
                result.addAnnotation(ORIGIN_TRACKS, o);
            }
        }
        return result;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return createParameters(params);
    }

    /**
     * This adapts a tracklet cursor in order to match individual variants against a 
     * single tracklet. 
     */
    public static final class TrackMatcher {
        /**
         * buffer holds variants read from the cursor that later queries may still match; lastEnd
         * holds the start of the last item read, and -1 before any read.
         */
        private final TrackCursor<Variant> cursor;
        private final List<Variant> buffer = new LinkedList<Variant>();
        private int lastEnd = -1;
        private final String trackName;

        /**
         * A null tracklet, meaning the track has nothing on this chromosome, leaves no cursor and
         * an empty name, and findOverlap then always returns null.
         */
        public TrackMatcher(VariantTracklet track) {
            if (track != null) {
                this.trackName = track.getTrack().getName();
                cursor = track.getCursor();
            } else {
                cursor = null;
                this.trackName = "";
            }
        }

        public String getTrackName() {
            return trackName;
        }

        /**
         * Overlap in this context means that they represent the same thing. There is 
         * a linear expectation of lookup if all should be present, i.e. if we expect
         * two or three variants for the same position in this data set.
         */
        public Variant findOverlap(Variant sequenceAlteration) {
            // Queries must arrive in non-decreasing start order, as CursorMerger delivers them.
            // The cursor is read until an item starts after the query's end, then the first
            // buffered variant whose alteration includes the query's alteration is returned.
            // Buffered items ending before the query's start are dropped afterwards, because no
            // later query can reach them.
            Variant result = null;
            if (cursor == null) return result;
            int minPos = sequenceAlteration.getSequenceAlteration().getStart();
            int maxPos = sequenceAlteration.getSequenceAlteration().getEnd();
            while (maxPos >= this.lastEnd && this.cursor.hasNext()) {
                TrackItem<Variant> next = this.cursor.next();
                this.buffer.add(next.get());
                this.lastEnd = next.getStart();
            }
            for (Variant current : this.buffer) {
                // TODO: Actually handle overlaps in some more smart way than first match
                if (SequenceAlterationTools.includes(current.getSequenceAlteration(), sequenceAlteration.getSequenceAlteration())) {
                    result = current;
                    // TODO Something we can do here if we find more than
                    // one match is something like a relaxed SNP check, and to
                    // just return that. The same might be done for distant
                    // microsatellite matches with little overlap of all data sets.
                    break;
                }
            }
            for (Iterator<Variant> it = buffer.iterator(); it.hasNext();)
                if (it.next().getSequenceAlteration().getEnd() < minPos)
                    it.remove();
            
            return result;
        }
        
    }

    /**
     * Holds accepted variants until no later variant can duplicate them, then releases them in
     * start order. active holds variants not yet classified; the per-type sets, ordered by end,
     * hold variants awaiting a duplicate check; pending holds variants not yet resolved; completed
     * holds unique variants waiting for release. insertionOrder breaks ties so TreeSets keep
     * distinct variants with equal coordinates.
     */
    static final class OverlapMerger {

        private final EndStartComparator endComparator = new EndStartComparator();
        private final StartEndComparator startComparator = new StartEndComparator();
        private final TreeSet<Variant> deletions = new TreeSet<Variant>(endComparator);
        private final TreeSet<Variant> insertions = new TreeSet<>(endComparator);
        private final TreeSet<Variant> replacements = new TreeSet<Variant>(endComparator);
        private final TreeSet<Variant> snvs = new TreeSet<Variant>(endComparator);
        private final List<Variant> flushed = new ArrayList<Variant>();
        private final TreeSet<Variant> completed = new TreeSet<Variant>(startComparator);
        private final TreeSet<Variant> active = new TreeSet<>(startComparator);
        private final TreeSet<Variant> pending = new TreeSet<>(startComparator);
        private int lastStart = -1;
        Map<Variant, Long> insertionOrder = new HashMap<Variant, Long>(64);
        private long sequence = 0;

        /**
         * Only active is scanned, i.e. variants not yet moved into a per-type set; the same
         * alteration with a different zygosity is not a duplicate here.
         */
        public boolean isDuplicate(Variant current) {
            boolean hasDuplicate = false;
            for (Variant compared : active) {
                if (compared.getSequenceAlteration().equals(current.getSequenceAlteration())) {
                    if (compared.getZygosity() == current.getZygosity()) {
                        // Skipping only duplicates with the same zygosity class.
                        hasDuplicate = true;
                        break;
                    }
                }
            }
            return hasDuplicate;
        }

        /**
         * Work happens only when the start differs from the previous call's, so variants sharing a
         * start are gathered first. Example: A 100-100 heterozygous, then B 100-100 homozygous
         * (same start, nothing released), then C at 105. A and B move to snvs, both end before
         * 105, A is dropped as B's match, and B becomes Unknown. B then goes to completed and is
         * released, since it starts before C, the first pending start.
         */
        public Collection<Variant> addAndFlush(Variant variant) {
            flushed.clear();
            insertionOrder.put(variant, sequence++);
            active.add(variant);
            pending.add(variant);
            int start = variant.getSequenceAlteration().getStart();
            if (lastStart != start) {
                while (active.size() > 0) {
                    if (active.first().getSequenceAlteration().getStart() < start) {
                        Variant typable = active.pollFirst();
                        selectSet(typable.getSequenceAlteration().getType()).add(typable);
                    } else break;
                }
                flushBefore(deletions, start);
                flushBefore(insertions, start);
                flushBefore(replacements, start);
                flushBefore(snvs, start);

                int firstPending = pending.first().getSequenceAlteration().getStart();
                while (completed.size() > 0) {
                    if (completed.first().getSequenceAlteration().getStart() < firstPending) {
                        Variant flush = completed.pollFirst();
                        flushed.add(flush);
                        insertionOrder.remove(flush);
                    } else break;
                }
                
                lastStart = start;
            }
            return flushed;
        }

        /**
         * SNV and MNV types, reference forms included, share one set, and insertions share one
         * with reference insertions; any other type logs a warning and gets null.
         */
        private Collection<Variant> selectSet(SequenceAlterationType type) {
            TreeSet<Variant> set = null;
            switch (type) {
                case DELETION: set = deletions; break;
                case INSERTION:
                case REFERENCE_INSERTION: set = insertions; break;
                case SNV:
                case MNV:
                case REFERENCE_SNV:
                case REFERENCE_MNV: set = snvs; break;
                case REPLACEMENT: set = replacements; break;
                default: ClcLogger.getLogger(ClcLogger.Algo, CompareVariantsWithinGroupAlgo.class).warn("Unhandled type: "+type);
            }
            return set;
        }

        /**
         * Moves every remaining variant into its type set and resolves with Integer.MAX_VALUE, so
         * every held variant counts as ended. It returns the completed set itself, ordered by
         * start and then end.
         */
        public Collection<Variant> flush() {
            while (active.size() > 0) {
                Variant ready = active.pollFirst();
                selectSet(ready.getSequenceAlteration().getType()).add(ready);
            }
            flushBefore(deletions, Integer.MAX_VALUE);
            flushBefore(insertions, Integer.MAX_VALUE);
            flushBefore(replacements, Integer.MAX_VALUE);
            flushBefore(snvs, Integer.MAX_VALUE);
            
            return completed;
        }

        /**
         * Resolves variants from set in end order while their end is below i. A polled variant
         * that matches another one still in the same set is dropped, and the remaining one gets
         * Unknown zygosity if the two differ. Only unmatched variants go to completed, and only
         * variants of the same type class are compared.
         */
        private void flushBefore(TreeSet<Variant> set, int i) {
            while (set.size() > 0) {
                if (set.first().getSequenceAlteration().getEnd() < i) {
                    Variant variant = set.pollFirst();
                    pending.remove(variant);
                    boolean unique = true;
                    for (Variant duplicateTest : set) {
                        if (duplicateTest.getSequenceAlteration().matches(variant.getSequenceAlteration())) {
                            unique = false;
                            if (duplicateTest.getZygosity() != variant.getZygosity())
                                duplicateTest.setZygosity(Zygosity.Unknown);
                            // Merge stuff
                            // Most reasonable is probably to use mean averages etc.
                            // but only do the MinimumThresholdFilter afterwards,
                            // in order to add as many values as possible?
                            break;
                        }
                    }
                    if (unique) {
                        completed.add(variant);
                    } else {
                        insertionOrder.remove(variant);
                    }
                }
                else break;
            }
        }

        /**
         * Orders by start, then end, then equality; distinct variants with the same coordinates
         * fall back to insertionOrder, so each compared variant must have an entry there.
         */
        private final class StartEndComparator implements Comparator<Variant> {

            @Override
            public int compare(Variant seq2, Variant seq1) {
                int result = seq2.getSequenceAlteration().getStart() - seq1.getSequenceAlteration().getStart();
                if (result != 0)
                    return result;
                result = (seq2.getSequenceAlteration().getEnd() - seq1.getSequenceAlteration().getEnd());
                if (result != 0)
                    return result;
                if (seq2.equals(seq1))
                    return 0;
                return insertionOrder.get(seq2).compareTo(insertionOrder.get(seq1));
            }
        }

        /**
         * Orders by end, then by start descending, so among variants with the same end the shorter
         * comes first; identity short-circuits, and remaining ties use insertionOrder.
         */
        private final class EndStartComparator implements Comparator<Variant> {

            @Override
            public int compare(Variant seq2, Variant seq1) {
                if (seq2 == seq1) {
                    return 0;
                }
                int result = (seq2.getSequenceAlteration().getEnd() - seq1.getSequenceAlteration().getEnd());
                if (result != 0) {
                    return result;
                }
                result = (seq1.getSequenceAlteration().getStart() - seq2.getSequenceAlteration().getStart());
                if (result != 0) {
                    return result;
                }
                return insertionOrder.get(seq2).compareTo(insertionOrder.get(seq1));
            }
        }
    }

    /**
     * Pairs a cursor with its current item so the priority queue can order cursors by that item's
     * start and then end.
     */
    private static final class CursorHead implements Comparable<CursorHead> {

        private final int start;
        public final TrackCursor<Variant> cursor;
        public final TrackItem<Variant> item;

        public CursorHead(TrackItem<Variant> item, TrackCursor<Variant> cursor) {
            this.item = item;
            this.start = item.getStart();
            this.cursor = cursor;
        }

        @Override
        public int compareTo(CursorHead t) {
            int result = start - t.start;
            if (result == 0)
                result = item.getEnd() - t.item.getEnd();
            return result;
        }
    }

    /**
     * A k-way merge over the tracks' cursors; each cursor has at most one head in the queue at any
     * time.
     */
    private static final class CursorMerger {
        
        private final PriorityQueue<CursorHead> queue = new PriorityQueue<CursorHead>();

        /**
         * Tracks with no tracklet on this chromosome, or with an empty cursor, add no head and
         * therefore contribute nothing.
         */
        public CursorMerger(List<VariantTrack> trackList, Chromosome chromosome) {
            for (VariantTrack track : trackList) {
                VariantTracklet tracklet = track.getTracklet(chromosome);
                if (tracklet != null) {
                    TrackCursor<Variant> cursor = tracklet.getCursor();
                    if (cursor.hasNext()) {
                        TrackItem<Variant> first = cursor.next();
                        this.queue.add(new CursorHead(first, cursor));
                    }
                }
            }
        }

        public boolean hasPending() {
            return !this.queue.isEmpty();
        }

        /**
         * Polls the lowest head, advances its cursor and requeues the next item before returning
         * the polled item; returns null only when the queue is empty.
         */
        public TrackItem<Variant> next() {
            CursorHead cursorHead = queue.poll();
            if (cursorHead != null) {
                if (cursorHead.cursor.hasNext()) {
                    TrackItem<Variant> next = cursorHead.cursor.next();
                    queue.add(new CursorHead(next, cursorHead.cursor));
                }
            }
            return cursorHead != null ? cursorHead.item : null;
        }
    }
}
