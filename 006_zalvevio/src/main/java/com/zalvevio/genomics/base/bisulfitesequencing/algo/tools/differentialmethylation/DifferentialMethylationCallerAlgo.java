/*
 * Calls differentially methylated regions from the input methylation tracks (at least two) plus
 * any control tracks named in the parameters, and writes them to one region track. calculate loads
 * the inputs into fields, opens the output track builder and then runs calculateChromosome for
 * each chromosome on a fixed thread pool. Each worker walks its chromosome window by window and
 * fills each window with methylation site groups. It drops windows through discardWindow, scores
 * the rest with the chosen WindowStatistic and keeps regions whose p-value lies in [0, maxPvalue].
 * The tracklets are then added in genome order, and the finished track receives a history entry.
 */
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
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.DifferentialMethylationCallerInputChecker;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.DifferentialMethylationCallerParameters;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.FeatureTrackIntervalIterator;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.FixedLengthWindowIterator;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.IntervalIterator;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MethylationSiteGroupIterator;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationSite;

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

/**
 * The differential methylation caller algorithm.
 *
 * @noinspection ReturnOfCollectionOrArrayField, UnnecessaryFullyQualifiedName
 */
@SuppressWarnings({"ReturnOfCollectionOrArrayField", "UnnecessaryFullyQualifiedName", "ProtectedField"})
public class DifferentialMethylationCallerAlgo extends Algo {

    /** Version number. */
    private static final double VERSION = 0.1;
    /** Algorithm version UID. */
    public static long algoVersionUID = -1655015380899945358L;
    /** Track factory for creating tracks. */
    private static final TrackFactory TF = FactoryManager.getInstance().getTrackFactory();
    /** Algorithm name. */
    public static final String NAME = "(DEBUG) Call Differential Methylation (DEBUG)";

    // Algorithm input/output channels
    public static final ChannelDescription<FeatureTrack> TRACK_INPUT = new ChannelDescription<FeatureTrack>(
            "Methylation Level Track",
            "Methylation Level Track",
            FeatureTrack.class,
            "methylation-track",
            Multiplicity.AT_LEAST_TWO);
    // Exactly one region track is produced.
    public static final ChannelDescription<FeatureTrack> TRACK_OUTPUT = new ChannelDescription<FeatureTrack>(
            "Region Track",
            "Region Track",
            FeatureTrack.class,
            "region-track",
            Multiplicity.ONE);


    /** Pointer to the input genome. */
    private Genome genome;
    /** The input tracks. */
    private List<FeatureTrack> inputTracks;
    /** The name for output objects. */
    private String baseOutputName;
    /** The temporary object manager. */
    private TemporaryObjectManager temporaryObjectManager;
    /** The track builder for the output track. */
    private FeatureTrackBuilder outputTrackBuilder;



    /**
     * Constructor. Creates the input/output channels.
     *
     * @param ac the application context to use, cannot be null
     */
    public DifferentialMethylationCallerAlgo(ApplicationContext ac) {
        super(ac);

        addInputChannel(TRACK_INPUT.createDefaultInputChannel());
        addOutputChannel(TRACK_OUTPUT.createDefaultOutputChannel());
    }


    @Override
    public String getName() {
        return NAME;
    }


    /**
     * This returns the command identifier.
     * @return the command id
     */
    @Override
    public String getClassKey() {
        return "bisulfite_call_diff_methylation";
    }


    @Override
    public double getVersion() {
        return VERSION;
    }


    /**
     * This returns the parameter object for this algorithm.
     *
     * @param od the algorithm parameters as an {@link com.zalvevio.api.base.algorithm.parameter.AlgoParameters} object
     *
     * @return the parameter object for the input parameters
     */
    @Override
    protected DifferentialMethylationCallerParameters getInterpreter(AlgoParameters od) {
        return new DifferentialMethylationCallerParameters(od);
    }


    @Override
    public void checkParametersAndInput(Target<String> msgs) {

        super.checkParametersAndInput(msgs);

        // Check input tracks
        final String inputCheckErrMsg = DifferentialMethylationCallerInputChecker.checkAlgoInput(getInputObjectsIteratorProvider());
        // The checker returns null when the input is acceptable; any other value is the message
        // reported to the user.
        if (inputCheckErrMsg != null) {
            msgs.put(inputCheckErrMsg);
            return;
        }
    }


    /**
     * Calculate the tool for each chromosome in parallel.
     *
     * @param objectOutput the object output handler to use
     * @param objModExecutor the modification executer for editing feature tracks
     */
    @Override
    public void calculate(
            final OutputHandler objectOutput,
            CallableExecutor objModExecutor)
            throws AlgoException, InterruptedException {

        // Initialise the input as members
        initAlgoInputs();

        // Initialise the track builder
        initTrackBuilder();

        // Init the executor
        final ExecutorService executorService = Executors.newFixedThreadPool(Platform.getMaxProcessorCount());
        // The completion service returns futures in the order they finish, not the order they were
        // submitted, which is why results are placed by chromosome index further down.
        CompletionService<FeatureTracklet> completionService = new ExecutorCompletionService<FeatureTracklet>(executorService);


        final Activity activity = getActivity();
        // Parameters are interpreted once here and shared by every worker.
        final DifferentialMethylationCallerParameters parameters = new DifferentialMethylationCallerParameters(getParameters());
        // The inputs are copied into a list that all worker callables share and only read.
        final List<FeatureTrack> inputFeatureTracks = CreateList.of();
        KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
        while (inputObjectsIterator.hasNext()) {
            inputFeatureTracks.add((FeatureTrack) inputObjectsIterator.next());
        }

        try {
            Set<Future<FeatureTracklet>> futures = CreateSet.of();
            // Every chromosome of the genome is submitted, including ones without sites, and each
            // task yields one tracklet.
            for (final Chromosome c : genome) {
                // Each chromosome gets an equal 1 / genome.size() share of the overall progress,
                // whatever its length.
                final Activity chromosomeActivity = activity.getChildActivity(1d / genome.size());

                futures.add(completionService.submit(new Callable<FeatureTracklet>() {
                    @Override
                    public FeatureTracklet call() throws Exception {
                        // The worker thread is named after its chromosome, so thread dumps show
                        // which chromosome it is processing.
                        Thread.currentThread().setName("call diff meth (" + c.getName() + ')');
                        return calculateChromosome(c,
                                inputFeatureTracks,
                                parameters,
                                getApplicationContext(),
                                chromosomeActivity);
                    }
                }));
            }

            FeatureTracklet[] resultingTracklets = new FeatureTracklet[genome.size()];
            // There is one take per submitted task, and removing each future lets the loop end
            // once every chromosome has finished. get rethrows a worker failure as an
            // ExecutionException.
            while (!futures.isEmpty()) {
                Future<FeatureTracklet> f = completionService.take();

                futures.remove(f);
                // Store the tracklet at its chromosome's position
                FeatureTracklet ft = f.get();
                // Example: if the third chromosome finishes first, its tracklet still lands at
                // index 2, so the output keeps genome order.
                resultingTracklets[genome.indexOf(ft.getChromosome())] = ft;
            }

            // Add tracklets to output track in genome order
            for (FeatureTracklet ft : resultingTracklets) {
                outputTrackBuilder.add(ft);
            }

            // All tasks are complete at this point, so shutdown only releases the pool threads.
            executorService.shutdown();

            // Finish the track builder
            FeatureTrack outputTrack = finishTrackBuilder(parameters);

            // Send output objects
            OutputChannels.postSingleton(getOutputChannel(TRACK_OUTPUT), outputTrack);
            objectOutput.postOutputObjects(outputTrack, this);

        } catch (Exception e) {
            // On any failure, the remaining workers are interrupted, and the code waits up to 60
            // seconds for them to stop before rethrowing.
            executorService.shutdownNow();
            executorService.awaitTermination(60, TimeUnit.SECONDS);

            if (e instanceof InterruptedException) {
                throw (InterruptedException) e;
            } else if (e instanceof ExecutionException) {
                // Unwrap the worker's own exception so the AlgoException carries the real cause.
                throw new AlgoException(((ExecutionException) e).getCause());
            } else {
                throw new AlgoException(e);
            }

        } finally {

            // Clean up temporary objects
            temporaryObjectManager.disposeAll();
        }
    }


    private void appendHistory(ClcObject clcObject, DifferentialMethylationCallerParameters algoParameters) {
        // Adds an enriched history entry built from this algorithm and the given object.
        clcObject.addHistory(AlgoHistoryTools.createEnrichedEntry(clcObject, this));
    }


    // Collects all input tracks into inputTracks and takes the output base name and the genome
    // from the first track only. With no input, both stay null.
    private void initAlgoInputs() {

        KnownEndIteratorProvider<? extends ClcObject> inputIteratorProvider = super.getInputObjectsIteratorProvider();

        // Iterate over all input tracks
        inputTracks = new ArrayList<FeatureTrack>();
        // These are reset so that the first track of this run sets them.
        baseOutputName = null;
        genome = null;
        Iterator<? extends ClcObject> iterator = inputIteratorProvider.iterator();
        while (iterator.hasNext()) {

            ClcObject clcObject = iterator.next();
            FeatureTrack featureTrack = (FeatureTrack) clcObject;

            // Set output track name based on first input track, and the
            // genome of the input tracks
            if (baseOutputName == null) {
                baseOutputName = featureTrack.getName();
                genome = featureTrack.getGenome();
            }

            // Add to lists
            inputTracks.add(featureTrack);
        }
    }


    private void initTrackBuilder() {
        temporaryObjectManager = new TemporaryObjectManager();

        // The output name is the first input track's name tagged with Methylation.
        String trackName = AlgoOutputNamingTools.createTaggedName(baseOutputName, "Methylation");

        // Create track builder
        outputTrackBuilder = TF.createFeatureTrackBuilder(trackName, genome);
        // Registered so that the finally block in calculate disposes the builder if the run fails
        // before finishTrackBuilder.
        temporaryObjectManager.registerCleanupable(outputTrackBuilder);
    }


    private FeatureTrack finishTrackBuilder(DifferentialMethylationCallerParameters algoParameters) {

        // The finished track declares the differentially methylated region feature type as its
        // only type.
        FeatureTrack outputTrack = outputTrackBuilder.finish(FeatureTrackType.of(CreateSet.of(DifferentiallyMethylatedRegion.FEATURE_TYPE)));
        // Deregistered so that the later disposeAll leaves the finished builder alone.
        temporaryObjectManager.deregisterCleanupable(outputTrackBuilder);

        // Transfer history
        outputTrack.startNoUndoBlock();
        appendHistory(outputTrack, algoParameters);
        outputTrack.endNoUndoBlock();

        return outputTrack;
    }


    // Runs on a worker thread for one chromosome and returns its tracklet of regions. It only
    // reads the shared inputs, and it owns every iterator and builder it creates.
    private static FeatureTracklet calculateChromosome(Chromosome chromosome,
                                                       final List<FeatureTrack> inputTracks,
                                                       final DifferentialMethylationCallerParameters parameters,
                                                       ApplicationContext applicationContext,
                                                       final Activity activity)
            throws InterruptedException {

        final int chromoLength = chromosome.getLength();
        // Sample order matters: input tracklets come first and control tracklets follow, matching
        // the input and control counts passed to each Window below.
        List<FeatureTracklet> sampleTracklets = new ArrayList<FeatureTracklet>();
        for (FeatureTrack t : inputTracks) {
            sampleTracklets.add(t.getTracklet(chromosome));
        }
        List<ClcObject> controlSamples = parameters.controlSamples.getClcObjects(applicationContext);
        for (ClcObject t : controlSamples) {
            sampleTracklets.add(((FeatureTrack) t).getTracklet(chromosome));
        }
        // One site iterator serves all windows and only moves forward, so each site group is
        // consumed by at most one window.
        MethylationSiteGroupIterator inputIterator = new MethylationSiteGroupIterator(sampleTracklets);
        TemporaryObjectManager temporaryObjectManager = new TemporaryObjectManager();
        temporaryObjectManager.registerCleanupable(inputIterator);

        // Create a window iterator that depends on the parameters
        IntervalIterator windowIterator = null;
        // FIXED builds windows from the configured window length and the chromosome length. TRACK
        // uses the intervals of the window track on this chromosome.
        switch (parameters.windowMode.get()) {
            case FIXED:
                windowIterator = new FixedLengthWindowIterator(
                        parameters.windowLength.get(),
                        chromoLength);
                break;
            case TRACK:
                windowIterator = new FeatureTrackIntervalIterator(
                        ((FeatureTrack) parameters.windowTrack.getClcObject(applicationContext)).getTracklet(chromosome));
                break;
        }
        temporaryObjectManager.registerCleanupable(windowIterator);


        // Output tracklet builder
        FeatureTrackletBuilder outputTrackletBuilder = TF.createFeatureTrackletBuilder(chromosome);
        temporaryObjectManager.registerCleanupable(outputTrackletBuilder);


        // Fisher exact is the default and also serves the FISHER_EXACT choice, and an unhandled
        // mode fails with an AssertionError. The chi-square distribution cache is sized by the
        // number of input tracks.
        WindowStatistic windowStatistic = new FisherExactStatistic();
        switch (parameters.statisticMode.get()) {
            case FISHER_EXACT:
                break;
            case CHI_SQUARED:
                windowStatistic = new ChiSquareStatistic(inputTracks.size());
                break;
            case ANOVA:
                windowStatistic = new AnovaStatistic();
                break;
            default:
                throw new AssertionError();
        }

        while (windowIterator.hasNext()) {

            Interval windowInterval = windowIterator.next();
            // checkStop lets a cancel request end the work both between windows and between sites.
            activity.checkStop();
            activity.setProgress(windowIterator.getProgress());

            // A fresh Window is created per interval and told how many sample columns are input
            // samples and how many are control samples.
            Window window = new Window(windowInterval, inputTracks.size(), controlSamples.size());

            // Loop over all MethylationSites within one window
            while (inputIterator.hasNext()) {
                activity.checkStop();
                MethylationSite[] peek = inputIterator.peek();
                int peekMainPosition = inputIterator.getMainPosition();

                // Worked example for a window with main start 100 and end 200: a site at 90 is
                // consumed and dropped, a site at 150 is consumed into the window, and a site at
                // 200 is only peeked, so it stays for the next window.
                if (peekMainPosition < window.getMainStartPosition()) {
                    // Skip
                    inputIterator.next();
                    continue;
                }
                if (peekMainPosition < window.getMainEndPosition()) {
                    // In window interval: add to the window
                    inputIterator.next();
                    window.add(peek);
                    continue;
                }
                // After window: done here
                break;
            }

            // The window is now fully created

            // Discard windows on some criteria
            if (discardWindow(window, parameters)) {
                // Dropped windows are never scored. discardWindow also trims groups and samples of
                // the window itself, so the statistic sees the filtered window.
                continue;
            }

            // Calculate the statistic
            DifferentiallyMethylatedRegion dmr = windowStatistic.calculate(window);

            // Verify results and add to track
            if (!(dmr.getPValue() >= 0 && dmr.getPValue() <= parameters.maxPvalue.get())) {
                // Reached when the p-value falls outside [0, maxPvalue]. The -1 sentinel and NaN
                // both fail that test, so they are skipped.
                continue;
            }
            Feature feature = dmr.toFeature();
            // toFeature may return null, and in that case the region is dropped.
            if (feature != null) {
                outputTrackletBuilder.add(feature);
            }
        }

        // Clean up/tear down
        inputIterator.cleanup();
        // Each object is cleaned up and then deregistered, so the final disposeAll does not handle
        // it a second time.
        temporaryObjectManager.deregisterCleanupable(inputIterator);

        windowIterator.cleanup();
        temporaryObjectManager.deregisterCleanupable(windowIterator);

        // Finish builder
        temporaryObjectManager.deregisterCleanupable(outputTrackletBuilder);
        // The builder is deregistered before finish, so disposeAll below disposes only objects
        // that are still registered and leaves the result alone.
        FeatureTracklet retval = outputTrackletBuilder.finish();
        temporaryObjectManager.disposeAll();

        // Marks this chromosome's share of the progress as complete.
        activity.setProgress(1d);

        return retval;
    }


    // Applies the filters in order and returns true at the first one that rejects the window. The
    // coverage filters remove groups and samples from the window itself, so later checks and the
    // statistic see the reduced window.
    private static boolean discardWindow(Window window, DifferentialMethylationCallerParameters parameters) {

        if (window.isEmpty()) {
            return true;
        }

        int pMinSiteCoverage = parameters.minSiteCoverage.get();
        int pMinHighConfidenceSiteCoverage = parameters.minHighConfidenceSiteCoverage.get();

        // Discard lower-coverage sites
        window.discardGroups(pMinSiteCoverage);
        // No site group met the minimum site coverage.
        if (window.getGroupCount() == 0) {
            return true;
        }

        // Discard low-coverage samples
        int minHighConfidenceSiteCount = parameters.minHighConfidenceSiteCount.get();
        // The int overload takes the high-confidence site coverage and site count; the double
        // overload below takes the bounds on mean site coverage.
        window.discardSamples(pMinHighConfidenceSiteCoverage, minHighConfidenceSiteCount);

        // Discard low and high coverage samples
        double minMeanSiteCoverage = parameters.minMeanSiteCoverage.get();
        double maxMeanSiteCoverage = parameters.maxMeanSiteCoverage.get();
        window.discardSamples(minMeanSiteCoverage, maxMeanSiteCoverage);
        // Together, the two sample filters can leave no samples at all.
        if (window.getSampleCount() == 0) {
            return true;
        }

        // Discard if insufficient samples in either case or control branch
        int minSampleCount = parameters.minSampleCount.get();
        if (window.getCaseSampleCount() < minSampleCount) {
            return true;
        }
        int controlSize = parameters.controlSamples.getAll().size();
        // The control count is checked only when control samples are configured. With none, only
        // the case count matters.
        if (controlSize > 0 && window.getControlSampleCount() < minSampleCount) {
            return true;
        }

        // Discard if mean methylation level is too low
        double minMeanMethylationLevel = parameters.minMeanMethylationLevel.get();
        // The window survives only if at least one sample's mean methylation level reaches the
        // minimum.
        if (ArrayTools.max(window.getMethylationLevelMeans()) < minMeanMethylationLevel) {
            return true;
        }

        // Discard insufficient differences in methylation levels between the groups
        double minFoldMethylationLevelDifference = parameters.minFoldMethylationLevelDifference.get();
        if (controlSize == 0) {
            // In case samples only, check if maximum fold difference is above threshold
            double[] sampleMeans = window.getMethylationLevelMeans();
            double minSampleMean = ArrayTools.min(sampleMeans);
            double maxSampleMean = ArrayTools.max(sampleMeans);
            // Example: sample means of 0.2 and 0.8 give a fold of 4, and a minimum mean of zero
            // makes the fold Double.MAX_VALUE.
            double maxFold = (minSampleMean == 0d) ? Double.MAX_VALUE : maxSampleMean / minSampleMean;
            if (maxFold < minFoldMethylationLevelDifference) {
                return true;
            }
        } else {
            // In case and control samples, check if group average fold difference is above threshold
            double caseMean = window.getCaseMethylationLevelMean();
            double controlMean = window.getControlMethylationLevelMean();
            // Example: a case mean of 0.2 and a control mean of 0.6 give 0.333, which is then
            // inverted to 3. A control mean of 0 gives Double.MAX_VALUE, and a case mean of 0 over
            // a nonzero control gives 1 / 0, which is infinity, so both of these cases pass any
            // finite threshold.
            double fold1 = (controlMean == 0) ? Double.MAX_VALUE : caseMean / controlMean;
            double fold = fold1 < 1 ? 1 / fold1 : fold1; // Take the inverse if below 1, so both directions compare alike
            if (fold < minFoldMethylationLevelDifference) {
                return true;
            }
        }

        // Not discarded
        return false;
    }
}
