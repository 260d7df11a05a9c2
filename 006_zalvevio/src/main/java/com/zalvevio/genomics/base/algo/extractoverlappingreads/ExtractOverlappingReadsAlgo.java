package com.zalvevio.genomics.base.algo.extractoverlappingreads;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.migration.MigrationRegistry;
import com.zalvevio.api.clc.migration.parameters.AlgoParameterMigration;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.genomics.base.algo.extractoverlappingreads.ExtractReadsBasedOnOverlapParameters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Runs on exactly one thread.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ExtractOverlappingReadsAlgo extends Algo implements PermissionController {

    public static final String NAME = "Extract Reads";
    private static final String ID = "extract_overlapping_reads";
    private static final double VERSION = 1.6;
    public static long algoVersionUID = -2219028564050700215L;
    public static final ChannelDescription<ReadMappingObject> INPUT_READ_MAPPING =
            new ChannelDescription<>("Read mapping", "Read mapping", ReadMappingObject.class, "input-extract-overlapping-reads")
            ;
    public static final ChannelDescription<MatchTrack> OUTPUT_MATCH_TRACK
            = new ChannelDescription<>("Refined Reads Track",
                                       "Refiner reads track",
                                       MatchTrack.class,
                                       "refined-extract-overlapping-reads");
    public static final ChannelDescription<NucleotideSequenceList> OUTPUT_NUCLEOTIDE_SEQUENCELIST
            = new ChannelDescription<>("Sequence List",
                                       "Extract sequence list",
                                       NucleotideSequenceList.class,
                                       "extract-sequences");
    

    public ExtractOverlappingReadsAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT_READ_MAPPING.createDefaultInputChannel());
        addOutputChannel(OUTPUT_MATCH_TRACK.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_NUCLEOTIDE_SEQUENCELIST.createDefaultOutputChannel());
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> problems) {
        // The two outputs exclude each other. When both are used, the output mode is left
        // unchanged. When neither is used, it is also left unchanged.
        if (usedChannels.contains(OUTPUT_MATCH_TRACK) && usedChannels.contains(OUTPUT_NUCLEOTIDE_SEQUENCELIST)) {
            problems.put("Only one type of result can be output");
            return;
        }
        ExtractReadsBasedOnOverlapParameters p = getInterpreter(getParameters());
        if (usedChannels.contains(OUTPUT_MATCH_TRACK)) {
            p.setOutputMode(ExtractReadsBasedOnOverlapParameters.OutputMode.TRACK);
        } else if (usedChannels.contains(OUTPUT_NUCLEOTIDE_SEQUENCELIST)) {
            p.setOutputMode(ExtractReadsBasedOnOverlapParameters.OutputMode.LIST);
        }
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
        // The genome of the first read mapping is the reference that every later input and overlap
        // track must be compatible with.
        Genome genome = null;
        if (!inputObjectsIterator.hasNext()) {
            problems.put("There must be at least one input");
        }
        while (inputObjectsIterator.hasNext()) {
            ClcObject inputClcObject = inputObjectsIterator.next();
            if (inputClcObject instanceof ReadMappingObject) {
                ReadMappingTools.ReadMappingAndGenome rmag = ReadMappingTools.asReadMappingAndGenome(List.of(inputClcObject));
                if (genome == null) {
                    genome = rmag.genome;
                }
                if (!genome.isCompatible(rmag.genome)) {
                    problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
                }
            } else {
                problems.put("Inputs must be read mappings");
            }
        }
        ExtractReadsBasedOnOverlapParameters interpreter = getInterpreter(getParameters());
        List<ClcObject> overlappingTracks = interpreter.getOverlapTracks(getApplicationContext());
        // An empty list of overlap tracks is accepted without a problem.
        if (!overlappingTracks.isEmpty()) {
            for (ClcObject overlappingTrackClcObject : overlappingTracks) {
                if (overlappingTrackClcObject instanceof FeatureTrack
                        || overlappingTrackClcObject instanceof VariantTrack
                        || overlappingTrackClcObject instanceof StatisticalComparisonTrack) {
                    Track<?> overlappingTrack = (Track<?>) overlappingTrackClcObject;
                    // Without any read mapping input there is no genome, so overlap tracks are
                    // only checked for their type.
                    if (genome != null && !genome.isCompatible(overlappingTrack.getGenome())) {
                        problems.put("Overlapping annotation tracks must have genomes that are compatible with the input");
                    }
                } else {
                    problems.put("Overlapping inputs must be annotation tracks");
                }
            }
        }
    }

    @Override
    public ExtractReadsBasedOnOverlapParameters getInterpreter(AlgoParameters parameters) {
        return new ExtractReadsBasedOnOverlapParameters(parameters);
    }

    private void addHistory(List<? extends ClcObject> outputs) {
        for (ClcObject clco : outputs) {
            // The history entry is added inside a no-undo block, so it does not become an undoable
            // step.
            clco.startNoUndoBlock();
            HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(clco, this);
            clco.addHistory(historyEntry);
            clco.endNoUndoBlock();
        }
    }

    @Override
    public void calculate(OutputHandler handler, @SuppressWarnings("UnusedParameters") CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        List<MatchTrack> matchTrackoutputs = new ArrayList<>();
        List<NucleotideSequenceList> nucSeqOutputs = new ArrayList<>();
        KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
        Activity activity = getActivity();
        activity.setCurrentActivity("Extracting overlapping reads");
        List<ReadMappingObject> inputs = new ArrayList<>();
        while (inputObjectsIterator.hasNext()) {
            // The cast relies on checkParametersAndInput having rejected inputs that are not read
            // mappings.
            ReadMappingObject input = (ReadMappingObject) inputObjectsIterator.next();
            inputs.add(input);
        }
        ApplicationContext applicationContext = getApplicationContext();
        ExtractReadsBasedOnOverlapParameters params = getInterpreter(getParameters());
        ExtractReadsBasedOnOverlapParameters.OutputMode outputMode = params.getOutputMode();
        for (ReadMappingObject input : inputs) {
            ReadMappingTools.ReadMappingAndGenome rmag = ReadMappingTools.asReadMappingAndGenome(List.of(input));
            // Each input gets an equal share of the progress. With 4 inputs, each gets 0.25.
            Activity subActivity = activity.getChildActivity(1.0 / inputs.size());
            if (outputMode == ExtractReadsBasedOnOverlapParameters.OutputMode.TRACK) {
                ExtractReadsSession<MatchTrack> ers = ExtractReadsAsMatchTrack.create(rmag, subActivity, params, applicationContext);
                matchTrackoutputs.add(ers.finish());
            } else if (outputMode == ExtractReadsBasedOnOverlapParameters.OutputMode.LIST) {
                ExtractReadsSession<List<NucleotideSequenceList>> ers = ExtractReadsAsSequenceList.create(rmag, subActivity, params, applicationContext);
                // One input may yield several sequence lists, so they are all added.
                nucSeqOutputs.addAll(ers.finish());
            }
        }
        // Only the channel matching the output mode is posted. With any other mode, nothing is
        // posted.
        if (outputMode == ExtractReadsBasedOnOverlapParameters.OutputMode.TRACK) {
            // History is attached before posting, so posted objects already carry it.
            addHistory(matchTrackoutputs);
            post(OUTPUT_MATCH_TRACK, handler, matchTrackoutputs);
        } else if (outputMode == ExtractReadsBasedOnOverlapParameters.OutputMode.LIST) {
            addHistory(nucSeqOutputs);
            post(OUTPUT_NUCLEOTIDE_SEQUENCELIST, handler, nucSeqOutputs);
        }
        activity.setProgress(1); // all computing is done
    }

    /**
     * Extracts the reads contained in an input and optionally overlapping a specific region.
     *
     * <p>An overlap track is built with a single gene feature covering {@code region} on {@code chromosome}
     * (or no feature if {@code region} is {@code null}) and empty tracklets for all other chromosomes,
     * and is then used as the overlap track of {@code params}.
     *
     * @param input the read mapping amongst which to find overlapping and containing reads
     * @param chromosome the chromosome, must not be {@code null}
     * @param region the region, may be {@code null}
     * @param params the parameters to use, must not be {@code null}
     * @param applicationContext the application context
     * @param activity activity
     * @return the requested reads
     * @throws InterruptedException if interrupted
     */
    public static MatchTrack extractOverlappingReads(MatchTrack input,
                                                     Chromosome chromosome, Region region,
                                                     Activity activity,
                                                     ExtractReadsBasedOnOverlapParameters params,
                                                     ApplicationContext applicationContext) throws InterruptedException {
        // Set up an overlapping track, containing a single gene track.
        FeatureTracklet overlappingFeatureTracklet;
        if (region != null) {
            Feature overlappingFeature = new Feature("Overlapper", region, FeatureTypes.GENE);
            overlappingFeatureTracklet = FactoryManager.getInstance().getTrackFactory().createFeatureTracklet(chromosome, new Feature[]{overlappingFeature});
        } else {
            // Without a region, the tracklet is empty and no feature exists to overlap.
            overlappingFeatureTracklet = FactoryManager.getInstance().getTrackFactory().createFeatureTracklet(chromosome);
        }
        ReadMappingTools.ReadMappingAndGenome readMappingAndGenome = ReadMappingTools.asReadMappingAndGenome(List.of(input));
        FeatureTrackBuilder trackBuilder =
                FactoryManager.getInstance().getTrackFactory().createFeatureTrackBuilder("overlap track", readMappingAndGenome.genome);
        Set<Chromosome> chromosomes = readMappingAndGenome.genome.getChromosomes();
        // If the read mapping's genome does not hold this exact chromosome, any compatible
        // chromosome gets the overlap tracklet, so a chromosome from a compatible genome still
        // matches.
        Predicate<Chromosome> chrEquals = chromosomes.contains(chromosome) ? chromosome::equals : chromosome::isCompatible;
        for (Chromosome chr : chromosomes) {
            if (chrEquals.test(chr)) {
                trackBuilder.add(overlappingFeatureTracklet);
            } else {
                // Other chromosomes get an empty tracklet
                trackBuilder.add(FactoryManager.getInstance().getTrackFactory().createFeatureTracklet(chr));
            }
        }
        FeatureTrack overlappingTrack = trackBuilder.finish(FeatureTrackType.GENE);
        // Usage is raised while the temporary track is in use and lowered once extraction returns.
        overlappingTrack.increaseUsage();
        // This replaces the overlap track in the caller's params, and it stays set after this
        // method returns.
        params.setOverlapTrack(overlappingTrack);
        MatchTrack matchTrack = extractOverlappingReads(input, activity, params, applicationContext);
        overlappingTrack.decreaseUsage();
        return matchTrack;
    }

    /**
     * Extracts the reads fulfilling the overlap settings in {@code params}.
     *
     * <p>In order for this method to work, {@code params} must contain a valid overlapping track. If this is not the case,
     * it is strongly advised to call the alternative {@code extractOverlappingReads(...)} method i.e:
     *
     * <pre>
     *     ExtractOverlappingReadsAlgo.extractOverlappingReads(input, chromosome, region, activity, params, applicationContext);
     * </pre>
     *
     * @param input the read mapping amongst which to find overlapping and containing reads
     * @param activity an {@link Activity} used for tracking progress and ETA of the calculation
     * @param params the parameters to use, must not be {@code null}
     * @param applicationContext the application context
     * @return the requested reads
     * @throws InterruptedException if interrupted
     */
    public static MatchTrack extractOverlappingReads(MatchTrack input,
                                                     Activity activity,
                                                     ExtractReadsBasedOnOverlapParameters params,
                                                     ApplicationContext applicationContext) throws InterruptedException {
        // Relies on params already holding a usable overlap track. See the method above for
        // building one from a region.
        ReadMappingTools.ReadMappingAndGenome readMappingAndGenome = ReadMappingTools.asReadMappingAndGenome(List.of(input));
        ExtractReadsSession<MatchTrack> ers = ExtractReadsAsMatchTrack.create(readMappingAndGenome, activity, params, applicationContext);
        return ers.finish();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * Objects under this controller have all permissions denied, and no permissions trigger a
     * notification, reservation or warning.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Returned as the reason for the denied permissions, built from the algorithm name.
     */
    public String getReason() {
        return getName() + " in progress";
    }

    /**
     * An interval [start,end].
     *
     * <p>This is a generic interval, and is not necessarily tied to any particular genomic interval representation.
     * The meaning of start and end depends on the context.
     */
    public static final class Interval {
        /** The start of the interval. */
        public final int start;
        /** The end of the interval, inclusive. */
        public final int end;

        /**
         * Construct an interval covering [start,end], both inclusive.
         *
         * @param start start, must not be greater than end
         * @param end end, inclusive
         */
        public Interval(int start, int end) {
            // Single-point intervals with start == end are allowed, and both ends count as
            // covered.
            if (start > end) {
                throw new IllegalArgumentException("start must be <= end");
            }
            this.start = start;
            this.end = end;
        }

        /**
         * Returns a new interval covering both this interval and [start,end].
         *
         * @return a new interval spanning this and [start,end]
         */
        public Interval expand(int start, int end) {
            return new Interval(Math.min(start, this.start), Math.max(end, this.end));
        }

        @Override
        public String toString() {
            return String.format("[%d,%d]", start, end);
        }

        /**
         * Takes the widest reading of the interval: the minimum of its first position and the
         * maximum of its last position.
         */
        public static Interval from(com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval i) {
            return new Interval(i.getFirstPos().getMin(), i.getLastPos().getMax());
        }
    }

    /**
     * Iterates over the intervals of a collection of tracklets, ordered by start, and merges
     * intervals that overlap or touch the current merged interval.
     */
    public static class TrackletMergeIntervalIterator implements Iterator<Interval> {

        private TrackletIntervalIterator intervalIterator;
        private Interval currentInterval = null;
        private Interval nextInterval = null;

        /**
         * The flag is passed on as joinWrappingIntervals, while splitting is always on, so each
         * interval of a region is merged on its own rather than through a bounding interval.
         */
        public TrackletMergeIntervalIterator(List<Tracklet<?>> tracklets) {
            this(tracklets, false);
        }

        public TrackletMergeIntervalIterator(List<Tracklet<?>> tracklets, boolean splitRegionsIntoIntervals) {
            this.intervalIterator = new TrackletIntervalIterator(tracklets, true, splitRegionsIntoIntervals);
            prepareNext();
        }

        @Override
        public boolean hasNext() {
            return currentInterval != null;
        }

        @Override
        public Interval next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Interval output = currentInterval;
            prepareNext();
            return output;
        }

        /**
         * Reads one interval ahead. currentInterval grows while the incoming start is at most its
         * end (inclusive), and the first interval that starts past the end seeds nextInterval for
         * the following call. For example, [1,5], [3,8], [8,9], [10,12] give [1,9] and then
         * [10,12]. [10,12] is separate because it starts at 10, after the end 9.
         */
        private void prepareNext() {
            currentInterval = nextInterval;
            nextInterval = null;
            while (intervalIterator.hasNext()) {
                Interval interval = intervalIterator.next();
                // Merging is only correct because the underlying iterator reports intervals in
                // ascending start order. An unsorted source would emit overlapping merged
                // intervals.
                if (currentInterval != null && interval.start > currentInterval.end) {
                    // nextInterval is always null here after the reset above, so this just creates
                    // the interval.
                    nextInterval = expand(nextInterval, interval.start, interval.end);
                    break;
                }
                currentInterval = expand(currentInterval, interval.start, interval.end);
            }
        }

        private static Interval expand(Interval interval, int start, int end) {
            return interval == null ? new Interval(start, end) : interval.expand(start, end);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Iterates over a collection of tracklets and reports the intervals of their items, ordered by start.
     * <p>Features are reported by the intervals of their regions; other track items by their start and end.
     */
    public static class TrackletIntervalIterator implements Iterator<Interval> {
        private class Entry implements Comparable<Entry> {
            public final Interval interval;
            public final TrackCursor<?> cursor;

            public Entry(Interval interval, TrackCursor<?> cursor) {
                this.interval = interval;
                this.cursor = cursor;
            }

            /**
             * Orders entries by start only. Entries with equal starts come out in no guaranteed
             * order.
             */
            @Override
            public int compareTo(Entry o) {
                return interval.start - o.interval.start;
            }
        }

        private final PriorityQueue<Entry> queue = new PriorityQueue<>();

        private final boolean splitRegionsIntoIntervals;
        private final boolean joinWrappingIntervals;

        public TrackletIntervalIterator(List<Tracklet<?>> tracklets, boolean splitRegionsIntoIntervals) {
            this(tracklets, splitRegionsIntoIntervals, false);
        }

        /**
         * Constructs an iterator over the provided {@code tracklets}.
         *
         * @param tracklets the collection of tracklets from which to report intervals
         * @param splitRegionsIntoIntervals when joining wrapping intervals on a circular chromosome, set to {@code true}
         *                                  to report each interval of a region separately, otherwise a single
         *                                  bounding interval is reported
         * @param joinWrappingIntervals set to {@code true} to join an interval with the next on a circular chromosome
         *                              if they wrap together (e.g. end at 1000 on a chromosome of length 1000,
         *                              and the next starts at 0)
         */
        public TrackletIntervalIterator(List<Tracklet<?>> tracklets, boolean splitRegionsIntoIntervals, boolean joinWrappingIntervals) {
            this.splitRegionsIntoIntervals = splitRegionsIntoIntervals;
            this.joinWrappingIntervals = joinWrappingIntervals;
            for (Tracklet<?> tracklet : tracklets) {
                insert(tracklet.getCursor());
            }
        }

        @Override
        public boolean hasNext() {
            return queue.size() != 0;
        }

        @Override
        public Interval next() {
            return popAndInsert();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /*
         * Pop the first element off the queue (the smallest start), and insert the next element in the cursor.
         */
        private Interval popAndInsert() {
            Entry e = queue.poll();
            insert(e.cursor);
            return e.interval;
        }

        /*
         * Get the intervals for this region taking into account circular chromosomes.
         */
        private List<com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval> getIntervals(Region region, Chromosome chromosome) {
            if (joinWrappingIntervals && chromosome.isCircular()) {
                int chromosomeLength = chromosome.getLength();
                List<com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval> out = new ArrayList<>();

                for (int i = 0; i < region.numIntervals(); i++) {
                    com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval interval = region.getIntervalAt(i);
                    if (interval.getLastPos().getMax() == chromosomeLength && i + 1 < region.numIntervals()) {
                        com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval nextInterval = region.getIntervalAt(i + 1);
                        if (nextInterval.getFirstPos().getMin() == 0) {
                            // i is advanced so the interval that was joined in is not reported a
                            // second time.
                            interval = interval.getInterval(interval.getFirstPos(), nextInterval.getLastPos().getMovedPosition(chromosomeLength), region.getStrand());
                            i++;
                        }
                    }
                    out.add(interval);
                }

                if (splitRegionsIntoIntervals) {
                    return out;
                }

                // The bounding interval starts at the first interval's start, not at the smallest
                // start. This assumes the region has at least one interval.
                int boundingStart = out.get(0).getFirstPos().getMin();
                int boundingEnd = out.get(0).getLastPos().getMax();

                // Ends before the bounding start wrap around the chromosome
                for (com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval interval : out) {
                    int end = interval.getLastPos().getMax();
                    if (end < boundingStart) {
                        end += chromosomeLength;
                    }
                    if (end > boundingEnd) {
                        boundingEnd = end;
                    }
                }
                return List.of(new SimpleInterval(boundingStart, boundingEnd));
            }

            return IteratorTools.getList(region.iterator());
        }

        /*
         * Insert the next element from the cursor into the queue. A feature gets one entry per interval;
         * only the first entry keeps the cursor.
         */
        private void insert(TrackCursor<?> cursor) {
            if (cursor != null && cursor.hasNext()) {
                TrackItem<?> trackItem = cursor.next();
                if (trackItem.get() instanceof Feature) {
                    Feature feature = (Feature) trackItem.get();
                    boolean firstInterval = true;
                    for (com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval interval : getIntervals(feature.getRegion(), trackItem.getTracklet().getChromosome())) {
                        queue.add(new Entry(Interval.from(interval), firstInterval ? cursor : null));
                        firstInterval = false;
                    }
                } else {
                    queue.add(new Entry(new Interval(trackItem.getStart(), trackItem.getEnd()), cursor));
                }
            }
        }
    }

    public static void registerMigration() {
        MigrationRegistry.registerMigration(new ExtractOverlappingReadsAlgo.ByCommandIdPredicate(ExtractOverlappingReadsAlgo.ID),
                new AlgoParameterMigration(1.3, 1.4) {
            public static final String IN_INTERVAL = "in-interval";

            // Only an explicit false for in-interval is turned into ANY_OVERLAP. A true or missing
            // value leaves the overlap type as it is.
            protected boolean doMigrate(AlgoParameters parameters, Target<String> errors) {
                ExtractReadsBasedOnOverlapParameters p =
                        new ExtractReadsBasedOnOverlapParameters(parameters);
                try {
                    Boolean inInterval = (Boolean) p.getBooleanParameter(IN_INTERVAL).getValue();
                    if (inInterval != null && !inInterval) {
                        p.setOverlapType(ExtractReadsBasedOnOverlapParameters.OverlapType.ANY_OVERLAP);
                        postMigration(p.getOverlapTypeUniqueKey(), p.getOverlapTypeMigrationMessage());
                        addHistory(AlgoParameterMigration.ChangeType.CHANGED, p.getOverlapTypeLabel(),
                                ExtractReadsBasedOnOverlapParameters.OverlapType.ANY_OVERLAP.getName());
                    }
                    return true;
                } catch (IllegalStateException e) {
                    return false;
                }
            }
        },
                 "com.zalvevio.genomics.base.algo.extractoverlappingreads.ExtractOverlappingReadsAlgo-1.3-1.4");
    }

    private static class ByCommandIdPredicate implements MigrationRegistry.MigrateableElementPredicate {

        private final String commandId;

        public ByCommandIdPredicate(String commandId) {
            this.commandId = commandId;
        }

        /**
         * Matching uses the command id alone. The element class key is ignored.
         */
        public boolean appliesTo(String elementClassKey, String commandId) {
            return this.commandId.equals(commandId);
        }
    }
}
