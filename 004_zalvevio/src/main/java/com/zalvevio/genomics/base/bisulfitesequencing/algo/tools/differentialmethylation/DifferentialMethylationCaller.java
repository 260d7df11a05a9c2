package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.FeatureIntervalIterator;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.IntervalChunkIterator;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.IntervalIterator;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MergedTrackIterator;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * Algo that calls differentially methylated regions chromosome by chromosome. Tracks on the input
 * channel form the case group, and control tracks come from the parameters. Each window that
 * passes every filter and the p-value limit becomes one region feature in the single output track.
 */
public class DifferentialMethylationCaller extends Algo {
    /*
     * CONSTANTS
     */
    
    private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();
    
    /**
     * The name of this algorithm.
     */
    public static final String DEBUG_NAME = "(DEBUG) Call Differential Methylation (DEBUG)";

    /**
     * The input channel for methylation tracks, of which there must be at least two.
     */
    public static final ChannelDescription<FeatureTrack> METHYLATION_TRACK_CHANNEL = new ChannelDescription<FeatureTrack>("Methylation Level Track", "Methylation Level Track", FeatureTrack.class, "methylation-track", Multiplicity.AT_LEAST_TWO);

    /**
     * The output channel for the called regions.
     */
    public static final ChannelDescription<FeatureTrack> REGION_TRACK_CHANNEL = new ChannelDescription<FeatureTrack>("Region Track", "Region Track", FeatureTrack.class, "region-track", Multiplicity.ONE);

    
    
    /*
     * STATIC FIELDS
     */
    
    public static long serialVersionUID = -1655015380899945358L;

    
    
    /*
     * INSTANCE FIELDS
     */
    
    /** The determined reference genome type of the inputs. */
    private Genome genome;
    
    /** A list of input tracks. */
    private List<FeatureTrack> inputTracks;
    
    /** The name of the first input feature track. */
    private String trackName;
   
    /** A manager for temporary resources. */
    private TemporaryObjectManager tempObjects;
    
    /** The builder of the output track. */
    private FeatureTrackBuilder trackBuilder;

    
    
    /*
     * CONSTRUCTORS
     */
    
    /**
     * Creates a new Algo instance.
     * 
     * @param context The context in which to make it. 
     */
    public DifferentialMethylationCaller(ApplicationContext context) {
        super(context);
        addInputChannel(METHYLATION_TRACK_CHANNEL.createDefaultInputChannel());
        addOutputChannel(REGION_TRACK_CHANNEL.createDefaultOutputChannel());
    }

    
    
    /*
     * METHODS
     */

    @Override
    public String getName() {
        return DEBUG_NAME;
    }

    @Override
    public String getClassKey() {
        return "bisulfite_call_diff_methylation";
    }

    @Override
    public double getVersion() {
        return 0.1;
    }

    /**
     * Returns the parameters for this algorithm.
     * 
     * @param algoParameters The parameter set suggested by the system.
     * @return The parameters to use.
     */
    protected DifferentialMethylationCallerParameters createParameters(AlgoParameters algoParameters) {
        return new DifferentialMethylationCallerParameters(algoParameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> problemTarget) {
        // Only the first problem the validator finds is reported.
        super.checkParametersAndInput(problemTarget);
        String message = MethylationInputValidator.validateInputs(getInputObjectsIteratorProvider());
        if (message != null) {
            problemTarget.put(message);
            return;
        }
    }

    @Override
    @SneakyThrows
    public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
        // Must run before initOutput, because the output name and genome are taken from the first
        // input track.
        initInputs();
        initOutput();
        // One task is created per chromosome, and at most this many run at the same time.
        ExecutorService threadPool = Executors.newFixedThreadPool(Platform.getMaxProcessorCount());
        CompletionService<FeatureTracklet> completionService = new ExecutorCompletionService<FeatureTracklet>(threadPool);
        final Activity activity = getActivity();
        
        // Create data source.
        final DifferentialMethylationCallerParameters parameters = new DifferentialMethylationCallerParameters(getParameters());
        // These input tracks are the case samples handed to every chromosome task; control samples
        // are resolved inside each task from the parameters.
        final List<FeatureTrack> inputFeatureTracks = CreateList.of();
        KnownEndIterator<?> providedInputs = getInputObjectsIterator();
        try {
            while (providedInputs.hasNext()) {
                inputFeatureTracks.add((FeatureTrack) providedInputs.next());
            }
        } catch (Exception ex) {
            throw wrapException(ex);
        }
        
        // Create task for each chromosome from submitting thread.
        try {
            Set<Future<FeatureTracklet>> pendingTasks = CreateSet.of();
            for (Iterator<Chromosome> chromosomes = genome.iterator(); chromosomes.hasNext();) {
                final Chromosome chromosome = chromosomes.next();
                // Each chromosome gets an equal share of the progress, so with a genome of 4
                // chromosomes each child activity is worth 0.25.
                final Activity chromosomeActivity = activity.getChildActivity(1.0 / genome.size());
                // All tasks are submitted before any result is read. pendingTasks holds the
                // futures not yet taken, which is how the loop below knows when every chromosome
                // is done.
                pendingTasks.add(completionService.submit(new Callable<FeatureTracklet>() {
                    @Override
                    public FeatureTracklet call() throws Exception {
                        Thread.currentThread().setName("call diff meth (" + chromosome.getName() + ")");
                        
                        return callChromosome(chromosome, 
                                              inputFeatureTracks,
                                              parameters,
                                              getApplicationContext(),
                                              chromosomeActivity);
                    }
                }));
            }
            
            // Results arrive in completion order. Storing each one at its chromosome's genome
            // index lets the builder receive tracklets in genome order however the tasks finish.
            // Any failed task leaves the loop through the catch, so a partly filled array is never
            // added.
            FeatureTracklet[] trackletsInOrder = new FeatureTracklet[genome.size()];
            while (!pendingTasks.isEmpty()) {
                Future<FeatureTracklet> completedTask = completionService.take();
                pendingTasks.remove(completedTask);
                // get rethrows a failure inside the task as an ExecutionException.
                FeatureTracklet completedTracklet = completedTask.get();
                trackletsInOrder[genome.indexOf(completedTracklet.getChromosome())] = completedTracklet;
            }
            
            for (FeatureTracklet tracklet : trackletsInOrder) {
                trackBuilder.add(tracklet);
            }
            // Every task has already finished here, so shutdown only releases the threads.
            threadPool.shutdown();
            
            FeatureTrack finishedTrack = finishTrack(parameters);
            OutputChannels.postSingleton(getOutputChannel(REGION_TRACK_CHANNEL), finishedTrack);
            outputHandler.postOutputObjects(finishedTrack, this);
            
        } catch (Exception ex) {
            try {
                // Running workers are interrupted, and the method waits up to 60 seconds for them
                // to stop before the failure is reported.
                threadPool.shutdownNow();
                threadPool.awaitTermination(60, TimeUnit.SECONDS);
                if (ex instanceof InterruptedException) {
                    throw (InterruptedException) ex;
                }
                if (ex instanceof ExecutionException) {
                    // The task's own exception is reported rather than the ExecutionException that
                    // wraps it.
                    throw new AlgoException(((ExecutionException) ex).getCause());
                }
            } catch (Exception workerCommunicationException) {
                throw wrapException(workerCommunicationException);
            }
            throw new AlgoException(ex);
        } finally {
            // This disposes the output builder if it is still registered. On success, finishTrack
            // has already deregistered it, so the finished track is left alone.
            tempObjects.disposeAll();
        }
    
    }

    /**
     * Adds the history entry.
     * 
     * @param object The object to add history entry to.
     * @param parameters The parameters.
     */
    private void addHistoryEntry(ClcObject object, DifferentialMethylationCallerParameters parameters) {
        object.addHistory(AlgoHistoryTools.createEnrichedEntry(object, this));
    }

    /**
     * Saves information about the input tracks and their genome.
     */
    private void initInputs() {
        // The name and genome come from the first track only. Input validation has already
        // required every track's genome to be compatible with that first one.
        KnownEndIteratorProvider<? extends ClcObject> iteratorProvider = super.getInputObjectsIteratorProvider();
        inputTracks = new ArrayList<FeatureTrack>();
        trackName = null;
        genome = null;
        for (ClcObject track : iteratorProvider) {
            if (trackName == null) {
                trackName = ((FeatureTrack) track).getName();
                genome = ((FeatureTrack) track).getGenome();
            }
            inputTracks.add(((FeatureTrack) track));
        }
    }

    /**
     * Initializes {@link #tempObjects} and {@link #trackBuilder}.
     */
    private void initOutput() {
        tempObjects = new TemporaryObjectManager();
        String outputName = AlgoOutputNamingTools.createTaggedName(trackName, "Methylation");
        trackBuilder = TRACK_FACTORY.createFeatureTrackBuilder(outputName, genome);
        tempObjects.registerCleanupable(trackBuilder);
    }

    /**
     * Creates the final track, adds history and cleans resources.
     * 
     * @param parameters The parameters.
     * @return The finished output track.
     */
    private FeatureTrack finishTrack(DifferentialMethylationCallerParameters parameters) {
        // The output track declares only the region feature type that SiteTestResult.toFeature
        // produces. The builder is deregistered after finishing, so the disposeAll in calculate
        // does not clean it up.
        FeatureTrack track = trackBuilder.finish(FeatureTrackType.of(CreateSet.of(SiteTestResult.REGION_FEATURE_TYPE)));
        tempObjects.deregisterCleanupable(trackBuilder);
        // The history entry is added inside a no-undo block.
        track.startNoUndoBlock();
        addHistoryEntry(track, parameters);
        track.endNoUndoBlock();
        return track;
    }

    /**
     * Calls a single chromosome.
     * 
     * @param chromosome The chromosome.
     * @param caseSamples The samples in the case-sample group.
     * @param parameters The parameters for the methylation caller.
     * @param context The context used to resolve the control samples and the window track.
     * @param activity A reporter of progress.
     * @return A tracklet containing the methylation calls for the specified chromosome in the specified inputs and parameters.
     * @throws InterruptedException If the operation is canceled by the user or the system.
     */
    @SneakyThrows
    private static FeatureTracklet callChromosome(Chromosome chromosome,
                                                  List<FeatureTrack> caseSamples,
                                                  DifferentialMethylationCallerParameters parameters,
                                                  ApplicationContext context,
                                                  Activity activity) throws InterruptedException {

        final int length = chromosome.getLength();
        
        // Create iterator over all positions for the chromosome in tracks.
        List<FeatureTracklet> allTracklets = new ArrayList<FeatureTracklet>();
        // Case tracklets are added first, then control tracklets. The matrix below is sized with
        // the same two counts, in the same order.
        for (FeatureTrack matchedSample : caseSamples) {
            allTracklets.add(matchedSample.getTracklet(chromosome));
        }
        List<ClcObject> controlSampleInputs = parameters.controlSamples.getClcObjects(context);
        for (ClcObject controlSample : controlSampleInputs) {
            allTracklets.add(((FeatureTrack) controlSample).getTracklet(chromosome));
        }
        // A single position iterator serves every window and only moves forward.
        MergedTrackIterator positions = new MergedTrackIterator(allTracklets);
        TemporaryObjectManager tempObjects = new TemporaryObjectManager();
        tempObjects.registerCleanupable(positions);
        
        // Create windowing iterator.
        IntervalIterator windows = null;
        switch (parameters.windowMode.get()) {
        case FIXED:
            windows = new IntervalChunkIterator(parameters.windowLength.get(), length);
            break;
        case TRACK:
            FeatureTrack windowingTrack = (FeatureTrack) parameters.windowTrack.getClcObject(context);
            FeatureTracklet windowingTracklet = windowingTrack.getTracklet(chromosome);
            windows = new FeatureIntervalIterator(windowingTracklet);
            break;
        }
        tempObjects.registerCleanupable(windows);

        // Create output builder.
        FeatureTrackletBuilder trackletBuilder = TRACK_FACTORY.createFeatureTrackletBuilder(chromosome);
        tempObjects.registerCleanupable(trackletBuilder);
        
        // Create conversion from matrix to test result.
        MatrixConverter converter;
        // A new converter is made per chromosome call, so the lazily filled distribution cache in
        // ChiSquaredStatistic is never shared between worker threads. Its maximum degrees of
        // freedom is set from the case sample count.
        switch (parameters.statisticMode.get()) {
        case ANOVA:
            converter = new AnovaStatistic();
            break;
        case CHI_SQUARED:
            converter = new ChiSquaredStatistic(caseSamples.size());
            break;
        case FISHER_EXACT:
            converter = new FisherExactStatistic();
            break;
        default:
            throw new AssertionError();
        }
        
        // Iterate over all positions, filling window matrix and calling each full matrix.
        while (windows.hasNext()) {
            Interval window = windows.next();
            activity.checkStop();
            activity.setProgress(windows.getProgress());

            MethylationCallMatrix matrix = new MethylationCallMatrix(window, caseSamples.size(), controlSampleInputs.size());
            while (positions.hasNext()) {
                activity.checkStop();
                MethylationLevel[] nextSite = positions.peek();
                int nextPosition = positions.getPosition();
                // Sites at the same position in several tracks arrive together as one array, one
                // entry per track.
                if (nextPosition < matrix.getStart()) {
                    // Behind window. Keep incrementing.
                    positions.next();
                    continue;
                }
                // The window end is exclusive. For a window from 100 to 200, the site at 199 is
                // added, while the site at 200 is only peeked and is kept for the next window.
                if (nextPosition < matrix.getEnd()) {
                    // Inside window. Add to matrix.
                    positions.next();
                    matrix.addPositions(nextSite);
                    continue;
                }
                // After window. Keep for next window.
                break;
            }
            // shouldSkipWindow filters the matrix in place, so the converter only sees the samples
            // and positions that survived.
            if (shouldSkipWindow(matrix, parameters)) {
                continue;
            }
            SiteTestResult siteSummary = converter.convert(matrix);
            // The negated comparison also rejects NaN, besides the -1 that converters return when
            // no test was possible.
            if (!(siteSummary.getPValue() >= 0)) {
                // p-value not calculated.
                continue;
            }
            // A p-value equal to the maximum is kept; NaN is rejected here as well.
            if (!(siteSummary.getPValue() <= parameters.maxPvalue.get())) {
                continue;
            }
            Feature outputRegion = siteSummary.toFeature();
            if (outputRegion != null) {
                trackletBuilder.add(outputRegion);
            }
        }

        // Cleanup used resources.
        positions.cleanup();
        tempObjects.deregisterCleanupable(positions);
        windows.cleanup();
        tempObjects.deregisterCleanupable(windows);
        tempObjects.deregisterCleanupable(trackletBuilder);
        FeatureTracklet outputTracklet = trackletBuilder.finish();
        tempObjects.disposeAll();
        activity.setProgress(1.0);
        return outputTracklet;
    }

    /**
     * Determines whether or not a methylation call matrix should be skipped based on the specified parameters.
     * 
     * @param matrix The matrix to check.
     * @param parameters The parameters to base decision on.
     * @return A boolean indicating whether or not the matrix should not be further considered.
     */
    private static boolean shouldSkipWindow(MethylationCallMatrix matrix, DifferentialMethylationCallerParameters parameters) {
        // Returns true as soon as one filter fails. The filters run in this order: empty window,
        // per-site coverage, per-sample confidence and mean coverage, group sizes, methylation
        // level, then fold difference. Earlier filters remove data that later ones measure.
        if (matrix.isEmpty()) {
            return true;
        }
        final int minSiteCoverage = parameters.minSiteCoverage.get();
        final int minHighConfidenceCoverage = parameters.minHighConfidenceSiteCoverage.get();
        
        // Filter and remove low coverage.
        matrix.removeLowCoverage(minSiteCoverage);
        if (matrix.getPositionCount() == 0) {
            return true;
        }
        
        // Filter on high confidence coverage.
        matrix.filterSamples(minHighConfidenceCoverage, parameters.minHighConfidenceSiteCount.get());
        matrix.filterSamplesByMean(parameters.minMeanSiteCoverage.get(), parameters.maxMeanSiteCoverage.get());
        if (matrix.getSampleCount() == 0) {
            return true;
        }
        
        // Filter on requirements on number of samples in group.
        final int minSampleCount = parameters.minSampleCount.get();
        if (matrix.getGroupOneCount() < minSampleCount) {
            return true;
        }
        final int controlSampleCount = parameters.controlSamples.getAll().size();
        // The control group size is checked only when control samples are configured.
        if (controlSampleCount > 0 && matrix.getGroupTwoCount() < minSampleCount) {
            return true;
        }
        
        // Filter on mean methylation level.
        final double minMethylation = parameters.minMeanMethylationLevel.get();
        // It is enough for the highest sample ratio to reach the minimum.
        if (ArrayTools.max(matrix.getMethylationRatios()) < minMethylation) {
            return true;
        }
        
        final double minFoldDifference = parameters.minFoldMethylationLevelDifference.get();
        if (controlSampleCount == 0) {
            // No control samples, look for sites with high variability in methylation level.
            double[] allRatios = matrix.getMethylationRatios();
            double minRatio = ArrayTools.min(allRatios);
            double maxRatio = ArrayTools.max(allRatios);
            // The fold is the max ratio divided by the min ratio, for example 0.6 / 0.2 = 3. A
            // zero minimum ratio gives the largest fold, so that window always passes this filter.
            double fold = minRatio == 0 ? Double.MAX_VALUE : maxRatio / minRatio;
            if (fold < minFoldDifference) {
                return true;
            }
        } else {
            // Two groups of samples. Filter sites that have low fold change.
            double caseRatio = matrix.getGroupOneRatio();
            double controlRatio = matrix.getGroupTwoRatio();
            // The fold is symmetric: case 0.2 against control 0.6 gives 0.333, which is inverted
            // to 3. A control ratio of 0 always passes, even when the case ratio is also 0.
            double fold = controlRatio == 0 ? Double.MAX_VALUE : caseRatio / controlRatio;
            if (fold < 1) {
                fold = 1 / fold;
            }
            if (fold < minFoldDifference) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return createParameters(parameters);
    }

    private static AlgoException wrapException(Exception ex) throws InterruptedException {
        if (ex instanceof InterruptedException) {
            throw (InterruptedException) ex;
        }
        return ex instanceof AlgoException ? (AlgoException) ex : new AlgoException(ex);
    }

}
