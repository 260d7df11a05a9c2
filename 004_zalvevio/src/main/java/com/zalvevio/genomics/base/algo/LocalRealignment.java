/*
 * Realigns reads locally around candidate regions for one or more read-mapping inputs, one
 * chromosome at a time, and posts the realigned mappings plus an optional track of the regions
 * that were realigned. calculate builds a dedicated fork-join pool and hands it to realign.
 * realign collects the inputs, weights each chromosome by its match count, creates one
 * RealignmentSession per input, and submits one task per chromosome, heaviest first, to a small
 * fixed pool whose threads each pass the actual work to the fork-join pool. realignChromosome runs
 * the passes through runRealignmentPasses and then finalizes every session; once all chromosomes
 * are done, each result gets a history entry and a name and is posted. The instance fields set in
 * realign are shared by all chromosome tasks and are released in calculate's finally block.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.LocalRealignmentAlgoParameters;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.algorithm.resource.IOBound;
import com.zalvevio.api.base.math.misc.DoubleReference;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ClusterBasedReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.Future;

/**
 * Top level class for local realignment.
 */
@Exclusive
@IOBound
public class LocalRealignment extends Algo {


    public static final String displayName = "Local Realignment";
    public static final String classKey = "local_realignment";
    public static final double version = 2.1;

    public static long serialVersionUID = 7749431613294711327L;

    /**
     * Sole input channel, registered by the constructor; it accepts any ReadMappingObject, and
     * each selected object becomes one entry of inputs.
     */
    public static final ChannelDescription<ReadMappingObject> readMappingChannel =
    new ChannelDescription("Read Mapping or Reads Track", "Read Mapping or Reads Track", ReadMappingObject.class, "read-mappings");

    /**
     * This channel and clusterMappingChannel are alternative outputs for the same realigned
     * mapping; alignParametersToChannelUse rejects choosing both and requires choosing one.
     */
    public static final ChannelDescription<MatchTrack> readsTrackChannel =
            ChannelDescription.create("Reads Track", MatchTrack.class, "reads-track");

    public static final ChannelDescription<ClusterBasedReadMappingObject> clusterMappingChannel =
            ChannelDescription.create("Read Mapping", ClusterBasedReadMappingObject.class, "read-mapping");

    /**
     * Optional output; outputRoiTrack is set true only when this channel is among the chosen
     * outputs, and that in turn creates roiTrackBuilder.
     */
    public static final ChannelDescription<FeatureTrack> roiTrackChannel =
            ChannelDescription.create("Realigned Regions", FeatureTrack.class, "roi-track");

    /**
     * Shared by the run-wide region track builder and the per-chromosome tracklet builders.
     */
    private static final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();



    /**
     * Owns every Cleanupable registered during a run; anything still registered when calculate's
     * finally block runs is disposed, so results are deregistered before they are posted.
     */
    private TemporaryObjectManager temporaryObjects;
    private OutputHandler outputHandler;
    private LocalRealignmentAlgoParameters parameters;
    /**
     * One entry per input object, in input order; realigners[i] works on inputs[i], and inputs[0]
     * supplies the genome, the reference sequence and the stem of every output name.
     */
    private ReadMappingTools.ReadMappingAndGenome[] inputs;

    private Genome genome;
    /**
     * Match count per chromosome summed over all inputs; it sets both the submission order and
     * each chromosome's share of the progress bar.
     */
    private Map<Chromosome, Long> chromosomeWeights;
    private long totalWeight;
    /**
     * Null when no guidance track is configured, in which case forceVariants is switched off
     * before the realigners run.
     */
    private VariantTrack variants;
    private RealignmentSession[] realigners;
    /**
     * Stays null unless the region output is requested; realignChromosome tests it to decide
     * whether a chromosome's region tracklet is kept or discarded.
     */
    private FeatureTrackBuilder roiTrackBuilder;



    /**
     * Registers one input and three outputs; which of the outputs are used is decided later from
     * the channels the caller selects.
     */
    public LocalRealignment(ApplicationContext cxt) {
        super(cxt);
        addInputChannel(readMappingChannel.createDefaultInputChannel());
        addOutputChannel(readsTrackChannel.createDefaultOutputChannel());
        addOutputChannel(clusterMappingChannel.createDefaultOutputChannel());
        addOutputChannel(roiTrackChannel.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return displayName;
    }

    @Override
    public String getClassKey() {
        return classKey;
    }

    @Override
    public double getVersion() {
        return version;
    }

    /**
     * Maps the selected outputs onto parameters: the cluster channel gives CLUSTER mode, the
     * reads-track channel gives TRACK mode, and selecting both or neither adds a problem and
     * returns before outputRoiTrack is touched.
     */
    @Override
    public void alignParametersToChannelUse(final Set<? extends ChannelDescription<?>> outputChannels, Target<String> problems) {
        LocalRealignmentAlgoParameters params = new LocalRealignmentAlgoParameters(getParameters());

        if (outputChannels.contains(clusterMappingChannel) && outputChannels.contains(readsTrackChannel)) {
            problems.put("Only one type of mapping result can be output");
            return;
        }

        if (outputChannels.contains(clusterMappingChannel)) {
            params.outputMode.put(LocalRealignmentAlgoParameters.OutputMode.CLUSTER);
        } else if (outputChannels.contains(readsTrackChannel)) {
            params.outputMode.put(LocalRealignmentAlgoParameters.OutputMode.TRACK);
        } else {
            problems.put("No output-type for output read mapping chosen");
            return;
        }

        params.outputRoiTrack.put(outputChannels.contains(roiTrackChannel));

    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters algoParameters) {
        return new LocalRealignmentAlgoParameters(algoParameters);
    }

    /**
     * Runs the base checks, then the read-mapping validator, and stops at its first message; only
     * after that passes is the guidance-track constraint checked.
     */
    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);

        KnownEndIteratorProvider<? extends ClcObject> input = getInputObjectsIteratorProvider();
        LocalRealignmentAlgoParameters params = new LocalRealignmentAlgoParameters(getParameters());

        String msg = ReadMappingInputValidator.validate(input);
        if (msg != null) {
            problems.put(msg);
            return;
        }

        // Only the first input object is checked against the guidance track, with an empty array
        // standing for no second group of objects.
        LocalRealignmentAlgoParameters.GUIDANCE_TRACK_CONSTRAINT.check(
            new ClcObject[]{(ClcObject) input.iterator().next()},
            new ClcObject[0],
            params.variants.getClcObject(getApplicationContext()),
            problems
        );

    }



    /**
     * The fork-join pool gets one thread per processor; the finally block runs on success, failure
     * and interruption alike, shutting the pool, disposing everything still registered, clearing
     * the run state and setting progress to 1.0.
     */
    @Override
    public void calculate(OutputHandler oh, CallableExecutor executor) throws AlgoException, InterruptedException {

        int processors = processorCount();

        // A dedicated pool for this algorithm instance, with one thread per processor.
        ForkJoinPool.ForkJoinWorkerThreadFactory fjFactory = new ForkJoinPool.ForkJoinWorkerThreadFactory() {

            @Override
            public ForkJoinWorkerThread newThread(ForkJoinPool fjPool) {
                ForkJoinWorkerThread result = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(fjPool);
                result.setName("Local Realignment Worker - "+ result.getName());
                return result;
            }
        };
        // Non-async mode and no handler for uncaught exceptions; failures reach realign through
        // the futures instead.
        ForkJoinPool pool = new ForkJoinPool(processors, fjFactory, null, false);
        try {
            realign(oh, pool);
        } finally {
            // shutdownNow interrupts any fork-join worker still working on a chromosome, for
            // example when realign returns early after a stop request.
            pool.shutdownNow();
            temporaryObjects.disposeAll();
            temporaryObjects = null;
            outputHandler = null;
            getActivity().setProgress(1.0);
        }
    }


    /**
     * Drives one run: set up shared state, realign every chromosome concurrently, wait for all of
     * them, then attach history and names to each result and post it.
     */
    private void realign(OutputHandler oh, final ForkJoinPool fjPool) throws AlgoException, InterruptedException {

        final Activity activity = getActivity();
        activity.setCurrentActivity("Initializing Local Realignment");

        temporaryObjects = new TemporaryObjectManager();
        outputHandler = oh;

        parameters = new LocalRealignmentAlgoParameters(getParameters());
        inputs = collectReadMappings(getInputObjectsIteratorProvider());
        // The genome of the first input is the reference frame for the whole run; other inputs are
        // reached through getCompatibleChromosome in genomeIndex.
        genome = inputs[0].genome;

        if (inputs.length > 1) {
            reportStatusMessage("WARNING: Multiple input read mappings are NOT processed independently!");
        }

        chromosomeWeights = weightChromosomes(genome, inputs);
        totalWeight = sumWeights(chromosomeWeights.values());
        variants = parameters.getVariants(getApplicationContext());
        if (variants == null) {
            parameters.forceVariants.put(false);
        }
        // Sessions are registered as temporaries right after creation, so a failure in any later
        // step still disposes them.
        realigners = createRealigners((LocalRealignmentAlgoParameters.OutputMode) parameters.outputMode.get(), inputs);
        registerAll(temporaryObjects, realigners);

        if (parameters.outputRoiTrack.get()) {
            roiTrackBuilder = trackFactory.createFeatureTrackBuilder(null, genome);
            temporaryObjects.registerCleanupable(roiTrackBuilder);
        }

        // maxConcurrent bounds how many chromosomes are in flight at once, because each helper
        // thread blocks until its fork-join task ends; the fork-join pool itself keeps one thread
        // per processor for the work inside a chromosome.
        int maxConcurrent = maxThreads();

        ExecutorService completionServiceExecutor = Executors.newFixedThreadPool(maxConcurrent);
        final CompletionService<Void> completionService = new ExecutorCompletionService<Void>(completionServiceExecutor);

        // Heaviest chromosomes are submitted first so the longest jobs start early and do not run
        // alone at the end.
        List<Chromosome> chromosomes = sortChromosomesByWeight(chromosomeWeights);

        // Chromosome processing gets 95% of the progress bar and saving the outputs the remaining
        // 5%.
        final double CHROMOS_FRACTION = 0.95;
        final Activity chromosomalActivity = activity.getChildActivity(CHROMOS_FRACTION);

        activity.setCurrentActivity("Processing alignment data");
        for (final Chromosome chromosome : chromosomes) {

            // A chromosome's share is its match count over the total: with 300 of 1200 matches it
            // gets 0.25; Math.max keeps the divisor at least 1, so when there are no matches at
            // all every share is 0 instead of a division by zero.
            final Activity chromoActivity = chromosomalActivity.getChildActivity(chromosomeWeights.get(chromosome) / (double) Math.max(1, totalWeight));
            completionService.submit(
                    new Callable<Void>() {
                        @Override
                        public Void call() throws InterruptedException, ExecutionException {
                            // Rename the helper thread so it can be recognized; the actual work runs in the fork-join pool.
                            Thread.currentThread().setName("Local Realignment Helper - " + Thread.currentThread().getName());
                            Callable<Void> cg = new Callable<Void>() {
                                @Override
                                public Void call() throws InterruptedException, ExecutionException {
                                    realignChromosome(chromosome, chromoActivity);
                                    chromoActivity.setProgress(1.0);
                                    return null;
                                }
                            };

                            // get blocks this helper until the chromosome is done; an exception
                            // thrown by realignChromosome surfaces here wrapped in an
                            // ExecutionException and so fails this helper's future as well.
                            fjPool.submit(cg).get();

                            return null;
                        }
                    }
            );
        }
        // Stops the executor from accepting new tasks while the tasks already submitted run to
        // completion.
        completionServiceExecutor.shutdown();

        try {
            // Takes one completed future per chromosome of the genome, in completion order; get
            // rethrows the first failure it meets.
            for (int i = 0 ; i < genome.size() ; ++i) {
                Future<Void> r = completionService.take();
                r.get();
            }
        } catch (InterruptedException ex) {
            // An interruption caused by a user stop request ends the run quietly with nothing
            // posted; any other interruption is rethrown.
            if (activity.shouldStop()) {
                return;
            } else {
                throw ex;
            }
        } catch (ExecutionException ex) {
            // The wrapped cause is passed on, so the AlgoException carries the original failure
            // from the chromosome task.
            throw new AlgoException(ex.getCause());
        } catch (Exception ex) {
            throw new AlgoException(ex);
        }

        reportStatusMessage("Saving " + StringTools.getCountString(inputs.length, "read mapping"));
        activity.setCurrentActivity("Saving results");
        activity.setProgress(CHROMOS_FRACTION);

        for (int i = 0 ; i < realigners.length ; ++i) {

            // Deregistering first keeps the disposeAll in calculate's finally block from disposing
            // a result that is about to be posted.
            temporaryObjects.deregisterCleanupable(realigners[i]);

            ReadMappingObject result = realigners[i].getResult();
            // History and name are changed inside a no-undo block so the edits are not recorded as
            // undoable steps.
            result.startNoUndoBlock();
            result.addHistory(createHistory(parameters, inputs));
            // Every result is named after the first input, whichever input it came from.
            result.setName(taggedName(inputs[0].readMapping.getObject().getName(), "Locally Realigned"));
            result.endNoUndoBlock();

            // The casts match the session classes that createRealigners chose for the same output
            // mode, CLUSTER or TRACK.
            switch (parameters.getOutputMode()) {
                case CLUSTER:
                    post(clusterMappingChannel, outputHandler,(ClusterBasedReadMappingObject) result, "Realigned mapping");
                    break;
                case TRACK:
                    post(readsTrackChannel, outputHandler, (MatchTrack) result, "Realigned mapping");
                    break;
                default:
                    throw new RuntimeException("should never happen");
            }
        }

        if (roiTrackBuilder != null) {
            // The per-chromosome tracklets added in realignChromosome are combined here into one
            // track of REGION features.
            FeatureTrack roi = roiTrackBuilder.finish(Collections.singleton(FeatureTypes.REGION));
            // Deregistered before posting for the same reason as the realigner results.
            temporaryObjects.deregisterCleanupable(roiTrackBuilder);

            roi.startNoUndoBlock();
            roi.addHistory(createHistory(parameters, inputs));
            roi.setName(taggedName(inputs[0].readMapping.getObject().getName(), "Realigned regions"));
            roi.endNoUndoBlock();

            post(roiTrackChannel, outputHandler, roi, "Realigned regions");

        }

        activity.setProgress(1.0);

    }

    /**
     * @return Number of read mapping matches per chromosome
     */
    private Map<Chromosome, Long> weightChromosomes(Genome genome, ReadMappingTools.ReadMappingAndGenome[] inputs) {
        // Every chromosome of the genome gets an entry, including those with zero matches; the
        // TreeMap orders its keys by Chromosome's natural ordering.
        Map<Chromosome, Long> map = new TreeMap<Chromosome, Long>();
        for (Chromosome chr : genome) {
            map.put(chr, totalMatchCount(chr, inputs));
        }
        return map;
    }


    /**
     * @param chromosomeWeights The Long is the number of matches on that chromosomes for the total input.
     * @return The chromosomes sorted by numbers of matches decreasing.
     */
    private static List<Chromosome> sortChromosomesByWeight(Map<Chromosome, Long> chromosomeWeights) {

        //Step 1 - Map to a list and sort that (by weight) and then use only the chromosome part for the sorted list.
        List<DoubleReference<Chromosome, Long>> list = new ArrayList<DoubleReference<Chromosome, Long>>();
        for (Map.Entry<Chromosome, Long> entry : chromosomeWeights.entrySet()) {
            list.add(DoubleReference.with(entry.getKey(), entry.getValue()));
        }
        // Two chromosomes with equal weight, such as two with 0 matches of lengths 5000 and 2000,
        // are ordered longer first, so the 5000 bp chromosome comes before the 2000 bp one.
        list.sort(new Comparator<DoubleReference<Chromosome, Long>>() {
            @Override
            public int compare(DoubleReference<Chromosome, Long> ref1, DoubleReference<Chromosome, Long> ref2) {
                //Descending (on weight)
                int weightComp = ref2.r2.compareTo(ref1.r2);
                if (weightComp != 0) {
                    return weightComp;
                }
                //Secondly
                //Descending (Largest chromosomes first)
                return Integer.compare(ref2.r1.getLength(), ref1.r1.getLength());
            }
        });

        //Step 2 - Take ONLY the first part (the Chromosome)
        List<Chromosome> sortedList = new ArrayList<Chromosome>();
        for (DoubleReference<Chromosome, Long> e : list) {
            sortedList.add(e.r1);
        }

        return sortedList;

    }


    /**
     * Sums the counts of all inputs, each resolved through that input's own genome; a long total
     * is used even though each single count is an int.
     */
    private static long totalMatchCount(Chromosome chromosome, ReadMappingTools.ReadMappingAndGenome[] inputs) {
        long total = 0;
        for (ReadMappingTools.ReadMappingAndGenome input : inputs) {
            total += matchCount(chromosome, input);
        }
        return total;
    }

    /**
     * Gives the denominator for the per-chromosome progress shares computed in realign.
     */
    private static long sumWeights(Collection<Long> weights) {
        long total = 0;
        for (Long w : weights) {
            total += w;
        }
        return total;
    }

    /**
        The match count for the specified chromosome. This is taken based
        on the <b>matching chromosome</b>.

     */
    private static int matchCount(Chromosome chromosome, ReadMappingTools.ReadMappingAndGenome input) {
        // The match list is looked up by the index that the equivalent chromosome has in this
        // input's genome.
        int idx = genomeIndex(chromosome, input);
        return input.readMapping.getMatchList(idx).getMatchCount();
    }

    /**
        Get the index in the read mapping of the specified chromosome.
     */
    private static int genomeIndex(Chromosome chromosome, ReadMappingTools.ReadMappingAndGenome input) {
        // Maps a chromosome of the main genome onto this input's equivalent and returns its
        // position, which indexes both the match lists and the main sequences of the read mapping.
        Chromosome compatibleChromo = input.genome.getCompatibleChromosome(chromosome);
        return input.genome.indexOf(compatibleChromo);
    }


    /**
     * Gets the main (reference) sequence for the specified chromosome.
     */
    private static SymbolSource mainSequence(Chromosome chromosome, ReadMappingTools.ReadMappingAndGenome input) {
        int idx = genomeIndex(chromosome, input);
        return input.readMapping.getMainSequence(idx);
    }

    /**
     * Gets the match list for the specified chromosome.
     */
    private static MatchList matchList(Chromosome chromosome, ReadMappingTools.ReadMappingAndGenome input) {
        int idx = genomeIndex(chromosome, input);
        return input.readMapping.getMatchList(idx);
    }

    /**
     * Gets the tracklet for a given chromosome in a given track. Returns null if the track is null.
     */
    private static VariantTracklet trackletFor(Chromosome chromosome, VariantTrack track) {
        VariantTracklet result = null;
        if (track != null) {
            // Compatibility is resolved against the track's own genome, which may differ from the
            // genome of the read mappings.
            Chromosome compatibleChromo = track.getGenome().getCompatibleChromosome(chromosome);
            result = track.getTracklet(compatibleChromo);
        }
        return result;
    }

    /**
     * Hands ownership of every element to temporaryObjects, so each one is disposed unless it is
     * deregistered later.
     */
    private static void registerAll(TemporaryObjectManager temporaryObjects, Cleanupable[] clees) {
        for (Cleanupable clee : clees) {
            temporaryObjects.registerCleanupable(clee);
        }
    }

    /**
     * One session per input, with the session class chosen by mode; any mode other than CLUSTER or
     * TRACK throws.
     */
    private static RealignmentSession[] createRealigners(LocalRealignmentAlgoParameters.OutputMode mode, ReadMappingTools.ReadMappingAndGenome[] inputs) {
        RealignmentSession[] result = new RealignmentSession[inputs.length];

        switch (mode) {
            case CLUSTER:
                for (int i = 0 ; i < inputs.length ; ++i) {
                    result[i] = new ClusterOutputRealigner(inputs[i]);
                }
                break;
            case TRACK:
                for (int i = 0 ; i < inputs.length ; ++i) {
                    result[i] = new TrackOutputRealigner(inputs[i]);
                }
                break;
            default:
                throw new RuntimeException("should never happen");
        }
        return result;
    }

    /**
     * Each object is wrapped in a singleton iterable so that every input becomes its own
     * ReadMappingAndGenome, kept in input order.
     */
    private static ReadMappingTools.ReadMappingAndGenome[] collectReadMappings(KnownEndIteratorProvider<? extends ClcObject> inputProvider) {
        List<ReadMappingTools.ReadMappingAndGenome> list = new ArrayList<ReadMappingTools.ReadMappingAndGenome>();
        Iterator<? extends ClcObject> iterator = inputProvider.iterator();
        while (iterator.hasNext()) {
            ClcObject o = iterator.next();
            ReadMappingTools.ReadMappingAndGenome rma = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(o));
            list.add(rma);
        }
        return list.toArray(new ReadMappingTools.ReadMappingAndGenome[list.size()]);
    }

    /**
     * The same kind of entry is used for the mapping results and the region track: the algorithm,
     * every enabled parameter, and every input object as a referred object.
     */
    private HistoryEntry createHistory(LocalRealignmentAlgoParameters parameters, ReadMappingTools.ReadMappingAndGenome[] rmgg) throws InterruptedException {
        final HistoryEntry he = AlgoHistoryTools.createHistoryEntry(this);
        parameters.enrichHistoryEntryWithAllEnabledParameters(he, getApplicationContext());
        for (ReadMappingTools.ReadMappingAndGenome e : rmgg) {
            he.addReferredObject(e.readMapping.getObject());
        }
        return he;
    }



    public String taggedName(final String stem, final String kind) {
        return AlgoOutputNamingTools.createExtraTaggedName(stem, kind);
    }


    /**
     * A null chromosome and a pass of -1 make the line algorithm-level, posted without any prefix.
     */
    private void reportStatusMessage(String message) {
        reportStatus(null, -1, message);
    }

    private void reportStatusList(Chromosome chromo, int pass, List<String> statusLines) {
        for (String s : statusLines) {
            reportStatus(chromo, pass, s);
        }
    }

	/**
		Report (string) status to the output handler
		@param chromo Chromosome or null for Algorithm level
		@param pass Pass number (or -1 for non pass dependent)
		@param statusLine The line.
	 */
    private void reportStatus(Chromosome chromo, int pass, String statusLine) {
        // Pass numbers are zero-based in the code and shown one-based: chromosome chr1 with pass 1
        // gives "(chr1, 2) text", and pass -1 gives "(chr1) text".
        if (chromo == null) {
            outputHandler.postStatus(statusLine, this);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            sb.append(chromo.getName());

            if (pass >= 0) {
                sb.append(", ");
                sb.append(pass+1);
            }

            sb.append(") ");
            sb.append(statusLine);
            outputHandler.postStatus(sb.toString(), this);
        }
    }

    /**
     * Takes the smallest of half the processors, the chromosome count, one thread per 512 MB of
     * heap and the configured maximum, with a floor of 1; for example 16 processors, 24
     * chromosomes, 3072 MB heap and a limit of 4 give min(8, 8, 6, 4) = 4.
     */
    private int maxThreads() {
        int processors = Math.max(1, processorCount()/2);
        int chromosThreads = Math.min(processors, genome.size());
        long maxHeapMega = Platform.getMaxHeapMem() / 1024L / 1024L; //max heap size in megabytes
        // The cast applies before the division; with less than 512 MB of heap this term is 0, and
        // the final Math.max raises the result back to 1.
        int memThreads = (int) maxHeapMega / 512; //at most one thread per 512 megabytes of heap
        int maxThreads = Math.min(chromosThreads, memThreads);
        maxThreads = Math.min(maxThreads, parameters.getMaxConcurrentChromos());
        maxThreads = Math.max(maxThreads, 1);
        return maxThreads;
    }

    private int processorCount() {
        return Platform.getMaxProcessorCount();
    }

    /**
     * Gathers the inputs that have matches on this chromosome, skips the rest, runs all
     * realignment passes over the gathered inputs together, finalizes each of their sessions and,
     * when requested, stores the chromosome's region tracklet.
     */
    private void realignChromosome(final Chromosome chromo, final Activity activity) throws InterruptedException, ExecutionException {

        reportStatus(chromo, -1, "Starting realignment.");

        List<DoubleReference<MatchList, RealignmentSession>> collection = new ArrayList<DoubleReference<MatchList, RealignmentSession>>();
        for (int i = 0 ; i < inputs.length ; ++i) {
            // Checks for a stop request before each input so a cancelled run does not keep
            // resolving match lists.
            activity.checkStop();

            MatchList mapping = matchList(chromo, inputs[i]);
            RealignmentSession session = realigners[i];
            if (mapping != null && mapping.getMatchCount() > 0) {
                collection.add(DoubleReference.with(mapping, session));
            } else {
                String mappingName = inputs[i].readMapping.getObject().getName();
                reportStatus(chromo, -1, "Skipping empty chromosome in sample " + mappingName + ".");
                // Skipped sessions still receive the call, with a zero-weight child activity, so
                // they can record this chromosome as having no work.
                session.skipChromosome(chromo, activity.getChildActivity(0));
            }
        }

        FeatureTrackletBuilder roiTrackletBuilder = trackFactory.createFeatureTrackletBuilder(chromo);
        // Registered before the passes so the builder is disposed if any pass throws.
        temporaryObjects.registerCleanupable(roiTrackletBuilder);

        if (!collection.isEmpty()) {
            //Guideline for distributing parts of the progress bar
            final int passes = parameters.getRealignmentPasses();
            // The passes and finalizing share this chromosome's progress: with 3 passes the
            // fraction is 0.25, so the passes together get 0.75 and finalizing gets 0.25.
            final double ACTIVITY_FRACTION = 1.0 /  (passes + 1);
            final Activity passActivity = activity.getChildActivity(passes * ACTIVITY_FRACTION);
            final Activity finalizeActivity = activity.getChildActivity(1 * ACTIVITY_FRACTION);

            // The reference always comes from the first input, even when that input was skipped
            // here; the guides tracklet is null when no guidance track is set.
            runRealignmentPasses(
                    chromo,
                    mainSequence(chromo, inputs[0]),
                    trackletFor(chromo, variants),
                    collection,
                    roiTrackletBuilder,
                    passActivity
            );

            passActivity.setProgress(1.0);


            reportStatus(chromo, -1, "Finalizing " + StringTools.getCountString(collection.size(), "read mapping"));
            // Each gathered session gets an equal share of the finalizing progress, for example
            // 0.5 each for two inputs.
            final double PROGRESS_FACTOR = 1.0 / collection.size();
            for (DoubleReference<MatchList, RealignmentSession> ref : collection) {
                Activity childActivity = finalizeActivity.getChildActivity(PROGRESS_FACTOR);
                ref.r2.finalizeChromosome(chromo, childActivity);
            }
            finalizeActivity.setProgress(1.0);
        }

        // The tracklet is stored at the chromosome's index in the main genome and handed over to
        // the track builder; without a region output it is disposed at once.
        if (roiTrackBuilder != null) {
            roiTrackBuilder.put(genome.indexOf(chromo), roiTrackletBuilder.finish());
            temporaryObjects.deregisterCleanupable(roiTrackletBuilder);
        } else {
            temporaryObjects.disposeCleanupable(roiTrackletBuilder);
        }

        reportStatus(chromo, -1, "Done.");
        activity.setProgress(1.0);

    }

    /**
     * Runs the first pass on the original match lists with the reads tracklets; if more passes are
     * configured and that pass changed something, builds preliminary mappings and runs further
     * passes on them, each seeded with the previous pass's target intervals, stopping early after
     * any pass that changes nothing.
     */
    private void runRealignmentPasses(
            final Chromosome chromo,
            final SymbolSource reference,
            final VariantTracklet guides,
            final List<DoubleReference<MatchList, RealignmentSession>> collection,
            final FeatureTrackletBuilder roiTracklet,
            final Activity activity)
    throws InterruptedException, ExecutionException
    {
        final int passes = parameters.getRealignmentPasses();
        // The progress is cut into one share for the first pass, one for building the preliminary
        // mappings and one for each later pass: with 3 passes that is 4 shares of 0.25; a single
        // pass gets the whole activity.
        final double PROGRESS_FRACTION = passes == 1 ? 1.0 : 1.0 / (passes + 1);

        final List<MatchList> mappingList = new ArrayList<MatchList>();
        // Holds one reads tracklet per gathered session, in the same order as mappingList.
        final List readsTracklet2List = new ArrayList();

        for (DoubleReference<MatchList, RealignmentSession> ref : collection) {
            mappingList.add(ref.r1);
            readsTracklet2List.add(ref.r2.getReadsTracklet(chromo));
        }


        {
            // Collects the intervals the first pass targets; they become the source intervals of
            // the second pass.
            DefaultIoList static_target_intervals = new DefaultIoList();
            temporaryObjects.registerCleanupable(static_target_intervals);

            // The first-pass realigner gets the original match lists and the reads tracklets, and
            // no source intervals.
            final LocalRealigner realigner = new LocalRealigner(
                    parameters,
                    activity.getChildActivity(PROGRESS_FRACTION),
                    reference, guides, mappingList, readsTracklet2List, null,
                    static_target_intervals, null, false
            );
            realigner.realign();


            reportStatusList(chromo, 0, describePass(realigner, 0));

            // A pass counts as changed when it realigned at least one read or unaligned end, the
            // second value of each tally being the realigned count that describePass reports.
            boolean changed =
                    (realigner.getStartCounts().getSecond() > 0 || realigner.getEndCounts().getSecond() > 0);

            // The capacity found by the first pass is handed to every later pass.
            int contigCount = realigner.getCapacity();

            if (roiTracklet != null) {
                for (Object interval : static_target_intervals) {
                    roiTracklet.add(new Feature("pass 1", new Region((SimpleInterval) interval)));
                }
            }


            // Ends after a single pass, either because only one is configured or because the first
            // pass changed nothing, releasing the interval list before returning.
            if (!(passes != 1 && changed)) {
                activity.setProgress(1.0);
                temporaryObjects.disposeCleanupable(static_target_intervals);
                return;
            } else {
                reportStatus(chromo, 0, "building " + StringTools.getCountString(collection.size(), "preliminary read mapping"));
                final Activity localActivity = activity.getChildActivity(PROGRESS_FRACTION);
                // Later passes read the preliminary mappings instead of the originals; the
                // tracklet list stays empty since later realigners are given null for it.
                mappingList.clear();
                readsTracklet2List.clear();
                for (DoubleReference<MatchList, RealignmentSession> ref : collection) {
                    int weight = 1;
                    // A weight of 1 gives each session an equal part of the preliminary-build
                    // share.
                    Activity secondPassActivity = localActivity.getChildActivity(weight / (double) collection.size());
                    MatchList ml = ref.r2.buildPreliminaryMapping(chromo, secondPassActivity);
                    mappingList.add(ml);
                }

                // i is the zero-based pass index, so i = 1 is the second pass, reported to the
                // user as pass 2.
                for (int i = 1 ; i < parameters.getRealignmentPasses() ; ++i) {
                    // The previous pass's targets become this pass's sources, and a fresh list
                    // collects the new targets.
                    DefaultIoList dynamic_source_intervals = static_target_intervals;
                    static_target_intervals = new DefaultIoList();
                    temporaryObjects.registerCleanupable(static_target_intervals);

                    LocalRealigner r = new LocalRealigner(
                            parameters,
                            activity.getChildActivity(PROGRESS_FRACTION),
                            reference, guides, mappingList, null,
                            dynamic_source_intervals, static_target_intervals,
                            contigCount, true
                    );
                    r.realign();

                    reportStatusList(chromo, i, describePass(r, i));

                    changed = (r.getStartCounts().getSecond() > 0 || r.getEndCounts().getSecond() > 0);
                    // The source list is no longer needed once this pass has run.
                    temporaryObjects.disposeCleanupable(dynamic_source_intervals);

                    if (changed) {
                        reportStatus(chromo, i, "updating " + StringTools.getCountString(collection.size(), "preliminary read mapping"));
                        for (DoubleReference<MatchList, RealignmentSession> ref : collection) {
                            // Updating the preliminary mappings reports no progress.
                            Activity localActivity2 = NullActivity.INSTANCE;
                            ref.r2.updatePreliminaryMapping(chromo, localActivity2);
                        }
                    }

                    // Regions are labelled by one-based pass number, matching "pass 1" for the
                    // first pass.
                    for (Object r2 : static_target_intervals) {
                        roiTracklet.add(new Feature("pass " + (i+1), new Region((SimpleInterval) r2)));
                    }

                    // A pass that changes nothing would leave the next pass the same input, so the
                    // loop stops and the chromosome's pass progress is completed.
                    if (!changed) {
                        activity.setProgress(1.0);
                        break;
                    }
                }
                // Only the last pass's target list is still registered at this point; the
                // preliminary mappings stay with the sessions for finalizeChromosome.
                temporaryObjects.disposeCleanupable(static_target_intervals);
            }
        }



    }



    /**
        Report events (describing a pass)
     */
    private List<String> describePass(final LocalRealigner r, final int pass) {

        //Describe for first pass
        List<String> prelude = new ArrayList<String>();

        // On the first pass only, the report opens with the reference length, the guidance-variant
        // count when a guidance track exists, and the match and single-read counts.
        if (pass == 0) {
            {
                String reflen = StringTools.getCountString(r.getLength(), "bp");
                prelude.add("Reference sequence contains " + reflen);
            }

            if (variants != null) {
                String variantCount = StringTools.getCountString(r.getVariantCount(), "variant");
                prelude.add("Guidance track contained " + variantCount);
            }

            {
                String readCount = StringTools.getCountString(r.getMatchCount(), "match");
                String mateCount = StringTools.getCountString(r.getSingleReadCount(), "single read");
                prelude.add("Read mapping(s) contains " + readCount + " (" + mateCount + ")");
            }

        }


        prelude.add("Results of realignment pass " + (pass+1));

        // Counts of ignored variants and matches are reported on the first pass only.
        if (pass == 0) {
            TallyCounts skippedVariants = r.getSkippedVariants();
            TallyCounts skippedMatches = r.getSkippedMatches();

            if (variants != null) {
                String skipVars = StringTools.getCountString(skippedVariants.getTotalMinusFirst(), "incompatible variant");
                prelude.add("Ignored " + skipVars);
            }

            String skipMatches = StringTools.getCountString(skippedMatches.getTotalMinusFirst(), "incompatible match");
            prelude.add("Ignored " + skipMatches);
        }

        TallyCounts startCounts = r.getStartCounts();
        TallyCounts endCounts = r.getEndCounts();

        {
            String readCount = StringTools.getCountString(startCounts.getFirst(), "reviewed read");
            // The %,d format groups digits, giving lines such as "Realigned 1,234 of 5,678
            // reviewed reads".
            prelude.add(String.format("Realigned %,d of %s", startCounts.getSecond(), readCount));
        }

        // Unaligned-end counts are reported only when realignment of unaligned ends is enabled.
        if (parameters.isRealignUnalignedEndsEnabled()) {
            String readCount = StringTools.getCountString(endCounts.getFirst(), "reviewed unaligned end");
            prelude.add(String.format("Realigned %,d of %s", endCounts.getSecond(), readCount));
        }

        {
            // Integer division truncates, so a pass of 1999 ms is reported as 1 second.
            long seconds = r.getElapsedMillis() / 1000;
            String secondsString = StringTools.getCountString(seconds, "second");
            prelude.add("Finished realignment pass " + (pass+1) + " after " + secondsString);

        }

        return prelude;
    }


}
