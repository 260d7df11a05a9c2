/*
 * Calls methylation levels from one or more read tracks that share a genome, producing one feature
 * track per methylation context in the chosen group and, on request, a track list and a graphical
 * report. calculate reads parameters, then inputs, then creates the per-context track builders, in
 * that order, because the builders are named from the first input's name and created on its
 * genome. Worker threads then claim chromosome indices from a shared counter, and each runs
 * calculateChromosome. That method runs a MethylationCaller whose callbacks fill per-context
 * tracklet builders, stores each finished tracklet in the shared track builder at the chromosome's
 * index, and merges statistics under a lock. Builders are registered with the
 * TemporaryObjectManager while open and deregistered once finished, leaving disposeAll to release
 * any left unfinished.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationCallerInputChecker;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationCallerParameters;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcontext.MethylationContext;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcontext.MethylationContextGroup;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MethylationAnnotationTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@NonExclusive(minThreads = 1, maxThreads = -1)
public class MethylationCallerAlgo extends Algo {
    /**
     * Value returned by getVersion.
     */
    private static final double VERSION = 0.1;
    public static long algoVersionUID = -1874724763633723712L;

    /**
     * Shared factory used to create the track list, the feature track builders and the
     * per-chromosome tracklet builders.
     */
    private static final TrackFactory TF = FactoryManager.getInstance().getTrackFactory();

    /**
     * Accepts at least one read track; initAlgoInputs casts every input object to MatchTrack and
     * takes the output name and genome from the first one.
     */
    public static final ChannelDescription<MatchTrack> MATCH_TRACK_INPUT = new ChannelDescription(
            "Reads Track",
            "Reads Track",
            MatchTrack.class,
            "reads-track",
            Multiplicity.AT_LEAST_ONE);

    /**
     * Receives one finished feature track per context that has a track builder, so the ANY context
     * gets none; tracks are posted in the sorted order of the context map.
     */
    public static final ChannelDescription<FeatureTrack> FEATURE_TRACK_OUTPUT = new ChannelDescription(
            "Methylation Track",
            "Methylation Track",
            FeatureTrack.class,
            "methylation-track",
            Multiplicity.AT_LEAST_ONE);

    /**
     * Built only when the outputTrackList parameter is true; it holds the input read tracks, the
     * optional window track and the methylation tracks.
     */
    public static final ChannelDescription<TrackList> TRACK_LIST_OUTPUT = new ChannelDescription(
            "Methylation Track List",
            "Methylation Track List",
            TrackList.class,
            "methylation-track-list",
            Multiplicity.ONE);


    /**
     * Built only when the outputMethylationReport parameter is true, from the statistics merged
     * over all chromosomes.
     */
    public static final ChannelDescription<Report> REPORT_OUTPUT = new ChannelDescription(
            "Graphical Report",
            "Report with summaries and plots",
            Report.class,
            "methylation-report",
            Multiplicity.ONE);

    /**
     * Set by initAlgoParameters; calculate reads it again afterwards to decide on the optional
     * outputs.
     */
    private MethylationCallerParameters algoParameters;

    /**
     * Filter switches handed to the new MatchListFilter that each chromosome run creates.
     */
    private boolean pIgnoreNonSpecificMatches;
    private boolean pIgnoreDuplicateMatches;
    private boolean pIgnoreBrokenPairs;

    /**
     * Soft-clip amounts for the first and second read of a pair, passed unchanged to each
     * MethylationCaller.
     */
    private int pRead1SoftClip;
    private int pRead2SoftClip;

    /**
     * Its contexts decide which statistics are kept and which output tracks exist.
     */
    private MethylationContextGroup pMethylationContextGroup;
    private boolean pConfirmMethylationContextsInReads;
    /**
     * Minimum contextCoverage a site needs before the callback writes it; with a value of 3, a
     * site with contextCoverage 2 is dropped and one with 3 is kept.
     */
    private int pMinStrandCoverage;

    // Optional window track; may be null
    private FeatureTrack pWindowTrack;

    /**
     * Genome of the first input track; every input track is asked for its tracklets on this
     * genome's chromosomes.
     */
    private Genome genome;
    /**
     * Equals genome.size(); workers stop once the shared counter reaches it.
     */
    private int chromosomeCount;
    private List<MatchTrack> matchTracks;
    private String baseOutputName;

    /**
     * Sum of match counts over all input tracks and chromosomes, used to weight each chromosome's
     * share of the progress bar.
     */
    private long totalMatchCount;

    /**
     * Merged filter statistics; the object also serves as the lock when workers merge their
     * results.
     */
    private MatchListStatistic matchListStatistics;

    private TemporaryObjectManager temporaryObjectManager;

    /**
     * Holds a statistic for every context in the group, including ANY, whereas trackBuilders
     * leaves ANY out; both are TreeMaps, so iteration follows the contexts' ordering.
     */
    private SortedMap<MethylationContext, MethylationStatistic> methylationStatistics;
    private SortedMap<MethylationContext, FeatureTrackBuilder> trackBuilders;


    /**
     * Registers the single input channel and the three output channels.
     */
    public MethylationCallerAlgo(ApplicationContext context) {
        super(context);

        addInputChannel(MATCH_TRACK_INPUT.createDefaultInputChannel());
        addOutputChannel(FEATURE_TRACK_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(TRACK_LIST_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Call Methylation Levels";
    }

    @Override
    public String getClassKey() {
        return "call_methylation_levels";
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected MethylationCallerParameters getInterpreter(AlgoParameters parameters) {
        return new MethylationCallerParameters(parameters);
    }

    /**
     * The input checker returns null when the inputs are usable; otherwise its message is reported
     * as a problem.
     */
    @Override
    public void checkParametersAndInput(Target<String> msgs) {
        super.checkParametersAndInput(msgs);

        // Check if the input provides everything we need
        String inputCheckErrMsg = MethylationCallerInputChecker.checkAlgoInput(getInputObjectsIteratorProvider());
        if (inputCheckErrMsg != null) {
            msgs.put(inputCheckErrMsg);
            return;
        }
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> problems) {
        // Sets the output flags to true when the track list or report channel is in use; flags for
        // unused channels are left as they are.
        MethylationCallerParameters p = new MethylationCallerParameters(getParameters());

        // Enable optional outputs whose channels are used
        if (usedChannels.contains(TRACK_LIST_OUTPUT)) {
            p.outputTrackList.put(true);
        }
        if (usedChannels.contains(REPORT_OUTPUT)) {
            p.outputMethylationReport.put(true);
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objModExecutor) throws AlgoException, InterruptedException {
        // A fresh manager per run collects builders that must be released if the run does not
        // finish them.
        temporaryObjectManager = new TemporaryObjectManager();
        try {

            // Initialize algorithm global objects
            initAlgoParameters();
            // Must precede initTrackBuilders, which needs baseOutputName and genome.
            initAlgoInputs();
            initTrackBuilders();

            // Process chromosomes
            boolean singleThreaded = false;
            // One worker task is submitted per processor.
            int threadCount = Platform.getMaxProcessorCount();

            ExecutorService executorService = Executors.newFixedThreadPool(threadCount);
            CompletionService<Object> completionService =
                    new ExecutorCompletionService<Object>(executorService);

            List<FeatureTrack> outputTracks;

            try {
                // Workers pull chromosome indices from this counter, so the chromosomes are shared
                // out as workers become free; with 3 workers and 5 chromosomes, indices 0 to 4 are
                // claimed, and each worker then draws a value of 5 or more and stops.
                final AtomicInteger chromoIndexer = new AtomicInteger(0);

                for (int threadIndex = 0; threadIndex < threadCount; threadIndex++) {
                    final int threadIndexFinal = threadIndex;

                    completionService.submit(new Callable<Object>() {
                        @Override
                        public FeatureTracklet call() throws Exception {
                            String origThreadName = Thread.currentThread().getName();
                            // The thread is renamed to the class key plus the worker index while
                            // it works, and its old name is restored after the loop.
                            Thread.currentThread().setName(getClassKey() + threadIndexFinal);

                            while (true) {
                                int chromoIndex = chromoIndexer.getAndIncrement();
                                if (chromoIndex >= chromosomeCount) {
                                    break;
                                }
                                calculateChromosome(chromoIndex);
                            }

                            Thread.currentThread().setName(origThreadName);
                            return null;
                        }
                    });
                }

                // Wait for results
                executorService.shutdown();
                // Waits once for each submitted worker; get rethrows a worker's exception wrapped
                // in an ExecutionException, which the handler below unwraps.
                for (int t = 0; t < threadCount; t++) {
                    completionService.take().get();
                }

                // Construct the final methylation tracks

                outputTracks = finishTrackBuilders();

            } catch (Exception e) {
                // On any failure the remaining workers are cancelled, and the run waits up to 60
                // seconds for them to stop.
                executorService.shutdownNow();
                executorService.awaitTermination(60, TimeUnit.SECONDS);

                // Interruption passes through unchanged, a worker failure is rethrown as an
                // AlgoException around the worker's own cause, and anything else is wrapped as is.
                if (e instanceof InterruptedException) {
                    throw (InterruptedException) e;
                } else if (e instanceof ExecutionException) {
                    throw new AlgoException(((ExecutionException) e).getCause());
                } else {
                    throw new AlgoException(e);
                }
            }

            // Each output goes both to its channel and to the handler.
            OutputChannels.postAll(getOutputChannel(FEATURE_TRACK_OUTPUT), outputTracks);
            handler.postOutputObjects(outputTracks, this);

            // Optional output: Track list ==

            if ((Boolean) algoParameters.outputTrackList.get()) {

                // Named by tagging the first input track's name.
                TrackList trackList = TF
                        .createTrackList(
                                AlgoOutputNamingTools
                                        .createTaggedName(baseOutputName, "MethylationLevels"),
                                genome);

                // Additions and the history entry are made inside a no-undo block.
                trackList.startNoUndoBlock();

                // Tracks are added in this order: input read tracks, then the window track if one
                // is set, then the methylation tracks.
                trackList.addAll_2(matchTracks);
                if (pWindowTrack != null) {
                    trackList.add((Track) pWindowTrack);
                }
                trackList.addAll_2(outputTracks);

                appendHistory(trackList);

                trackList.endNoUndoBlock();

                OutputChannels.postSingleton(
                        getOutputChannel(TRACK_LIST_OUTPUT),
                        trackList);

                handler.postOutputObjects(trackList, this);
            }

            // Optional output: Methylation report ==

            if ((Boolean) algoParameters.outputMethylationReport.get()) {
                // Uses the statistics merged from every chromosome, so it can only be built after
                // all workers are done.
                Report report = MethylationCallerReport
                        .create(matchTracks, matchListStatistics, methylationStatistics, getApplicationContext());


                report.startNoUndoBlock();
                report.setName(AlgoOutputNamingTools.createTaggedName(baseOutputName, "Methylation-report"));

                appendHistory(report);

                report.endNoUndoBlock();

                OutputChannels.postSingleton(
                        getOutputChannel(REPORT_OUTPUT),
                        report);

                handler.postOutputObjects(report, this);
            }


        } finally {

            // Dispose of temporary objects
            temporaryObjectManager.disposeAll();

        }
    }


    /**
     * Adds a history entry describing this run to the given object.
     */
    private void appendHistory(ClcObject clcObject) {
        clcObject.addHistory(AlgoHistoryTools.createEnrichedEntry(clcObject, this));
    }


    /**
     * Reads every parameter once into fields so the workers only read plain fields; the window
     * track can be null and is checked before each use.
     */
    private void initAlgoParameters() {
        algoParameters = new MethylationCallerParameters(getParameters());

        pIgnoreNonSpecificMatches = (Boolean) algoParameters.ignoreNonSpecificMatches.get();
        pIgnoreDuplicateMatches = (Boolean) algoParameters.ignoreDuplicateMatches.get();
        pIgnoreBrokenPairs = (Boolean) algoParameters.ignoreBrokenPairs.get();

        pRead1SoftClip = (Integer) algoParameters.read1SoftClip.get();
        pRead2SoftClip = (Integer) algoParameters.read2SoftClip.get();

        pMethylationContextGroup = (MethylationContextGroup) algoParameters.methylationContextGroup.get();
        pConfirmMethylationContextsInReads = (Boolean) algoParameters.confirmMethylationContextsInReads.get();
        pMinStrandCoverage = (Integer) algoParameters.minStrandCoverage.get();

        pWindowTrack = (FeatureTrack) algoParameters.windowTrack.getClcObject(getApplicationContext());
    }

    /**
     * Casts each input object to MatchTrack. The first track supplies the output base name and the
     * genome, and every track's match counts are summed over that genome's chromosomes.
     */
    private void initAlgoInputs() {
        KnownEndIteratorProvider<? extends ClcObject> inputIteratorProvider = super.getInputObjectsIteratorProvider();

        matchTracks = new ArrayList<MatchTrack>();
        baseOutputName = null;
        genome = null;

        Iterator iterator = inputIteratorProvider.iterator();
        while (iterator.hasNext()) {
            ClcObject clcObject = (ClcObject) iterator.next();
            MatchTrack matchTrack = (MatchTrack) clcObject;

            if (baseOutputName == null) {
                baseOutputName = matchTrack.getName();
                genome = matchTrack.getGenome();
            }

            matchTracks.add(matchTrack);

            for (Chromosome chromosome : genome) {
                totalMatchCount += matchTrack.getTracklet(chromosome).asMatchList().getMatchCount();
            }
        }
        chromosomeCount = genome.size();

        matchListStatistics = new MatchListStatistic();
    }

    /**
     * Creates a track builder, registered for cleanup, for each context other than ANY, and a
     * statistic for every context.
     */
    private void initTrackBuilders() {
        trackBuilders = new TreeMap<MethylationContext, FeatureTrackBuilder>();
        methylationStatistics = new TreeMap<MethylationContext, MethylationStatistic>();

        for (MethylationContext methylationContext : pMethylationContextGroup.getMethylationContexts()) {

            if (!methylationContext.equals(MethylationContext.ANY)) {
                String trackNameTag = methylationContext.getName() + "-methylation";
                String trackName =
                        AlgoOutputNamingTools.createTaggedName(baseOutputName, trackNameTag);
                FeatureTrackBuilder trackBuilder = TF.createFeatureTrackBuilder(trackName, genome);
                temporaryObjectManager.registerCleanupable(trackBuilder);
                trackBuilders.put(methylationContext, trackBuilder);
            }

            methylationStatistics.put(methylationContext, new MethylationStatistic());
        }
    }

    /**
     * Finishes the builders in context order as methylation-site tracks and annotates each track
     * with its context. Each builder is deregistered so that disposeAll no longer touches it.
     */
    private List<FeatureTrack> finishTrackBuilders() {
        List<FeatureTrack> outputTracks = new ArrayList<FeatureTrack>();

        for (Map.Entry<MethylationContext, FeatureTrackBuilder> trackBuilderEntry : trackBuilders.entrySet()) {
            FeatureTrackBuilder trackBuilder = trackBuilderEntry.getValue();
            FeatureTrack featureTrack = trackBuilder.finish(FeatureTrackType.of(CreateSet.of(FeatureTypes.METHYLATION_SITE)));
            MethylationAnnotationTools.annotateWithContext(featureTrack, trackBuilderEntry.getKey());

            temporaryObjectManager.deregisterCleanupable(trackBuilder);

            featureTrack.startNoUndoBlock();

            appendHistory(featureTrack);

            featureTrack.endNoUndoBlock();

            outputTracks.add(featureTrack);
        }

        return outputTracks;
    }

    /**
     * Processes one chromosome: gathers its tracklet from every input track and uses the reference
     * sequence of the first one.
     */
    private void calculateChromosome(int chromoIndex) throws InterruptedException {
        Chromosome chromosome = genome.chromosome(chromoIndex);

        List<MatchTracklet> matchTracklets = new ArrayList<MatchTracklet>();
        List<MatchList> matchLists = new ArrayList<MatchList>();
        long matchCount = 0;
        for (MatchTrack matchTrack : matchTracks) {
            MatchTracklet matchTracklet = matchTrack.getTracklet(chromosome);
            matchTracklets.add(matchTracklet);

            MatchList matchList = matchTracklet.asMatchList();
            matchLists.add(matchList);

            matchCount += matchList.getMatchCount();
        }

        SymbolSource mainSequence = matchTracklets.get(0).getReferenceSequence();

        //
        // Set up activity showing chromosome progress
        //

        double matchCountFraction = (totalMatchCount == 0) ? 0 : (double) matchCount / (double) totalMatchCount;
        // The child activity's weight is this chromosome's share of all matches; for example,
        // 1,000 of 10,000 matches gives 0.1. A total of zero gives 0, which avoids dividing by
        // zero.
        final Activity chromoActivity = getActivity().getChildActivity(matchCountFraction);

        //
        // Set up callback handler
        //

        SortedMap<MethylationContext, MethylationCallerCallbackImpl> contextCallbacks = new TreeMap<MethylationContext, MethylationCallerCallbackImpl>();

        // Create a callback for each context that has an output track
        for (MethylationContext methylationContext : pMethylationContextGroup.getMethylationContexts()) {

            // Contexts with an output track get a callback around a new tracklet builder; the
            // others, such as ANY, are mapped to null, so every context in the group has an entry.
            if (trackBuilders.containsKey(methylationContext)) {
                FeatureTrackletBuilder trackletBuilder = TF.createFeatureTrackletBuilder(chromosome);
                temporaryObjectManager.registerCleanupable(trackletBuilder);

                MethylationCallerCallbackImpl callback = new MethylationCallerCallbackImpl(trackletBuilder);
                contextCallbacks.put(methylationContext, callback);

            } else {
                contextCallbacks.put(methylationContext, null);
            }
        }

        // A new filter per chromosome; its statistic is merged into the shared total at the end.
        MatchListFilter matchFilter = new MatchListFilter(
                pIgnoreNonSpecificMatches,
                pIgnoreDuplicateMatches,
                pIgnoreBrokenPairs);

        // The window cursor covers only this chromosome and is closed in the finally block below,
        // even when the calculation fails.
        TrackCursor<Feature> windowCursor = (pWindowTrack == null) ? null : pWindowTrack.getTracklet(chromosome).getCursor();

        MethylationCaller methylationCaller = new MethylationCaller(
                chromoActivity,
                mainSequence,
                matchLists,
                matchFilter,
                pRead1SoftClip,
                pRead2SoftClip,
                pConfirmMethylationContextsInReads,
                windowCursor,
                contextCallbacks);

        // Calculate methylation
        try {

            methylationCaller.calculate();

        } finally {

            if (windowCursor != null) {
                windowCursor.close();
            }
        }

        // Store calculated methylation sites in the appropriate tracklet
        for (MethylationContext methylationContext : pMethylationContextGroup.getMethylationContexts()) {

            // Each finished tracklet is stored in its context's track builder at this chromosome's
            // index, and its builder is deregistered.
            if (trackBuilders.containsKey(methylationContext)) {

                FeatureTrackletBuilder trackletBuilder = contextCallbacks.get(methylationContext).trackletBuilder;
                FeatureTracklet tracklet = trackletBuilder.finish();
                temporaryObjectManager.deregisterCleanupable(trackletBuilder);
                trackBuilders.get(methylationContext).put(chromoIndex, tracklet);
            }
        }

        // Store the produced statistics in the global statistics
        synchronized (matchListStatistics) {
            matchListStatistics.add(matchFilter.getMatchListStatistic());

            for (MethylationContext methylationContext : pMethylationContextGroup.getMethylationContexts()) {
                methylationStatistics.get(methylationContext).add(methylationCaller.getMethylationStatistic(methylationContext));
            }
        }

        // Chromosome is finished
        chromoActivity.setProgress(1.0);
    }


    /**
     * One instance per context and chromosome; it writes qualifying sites to its own tracklet
     * builder.
     */
    private class MethylationCallerCallbackImpl implements MethylationCallerCallback {
        private final FeatureTrackletBuilder trackletBuilder;


        MethylationCallerCallbackImpl(FeatureTrackletBuilder featureTrackletBuilder) {
            trackletBuilder = featureTrackletBuilder;
        }


        @Override
        public void callback(MethylationContext methylationContext,
                             int mainPosition,
                             Region.Strand strand,
                             boolean isMainContextPositive,
                             int totalCoverage,
                             int strandCoverage,
                             int contextCoverage,
                             int methylatedCoverage) {

            // Add sites with a positive main context and sufficient context coverage
            if (isMainContextPositive && pMinStrandCoverage <= contextCoverage) {
                MethylationSite site = new MethylationSite(
                        methylationContext.getName(),
                        mainPosition,
                        strand,
                        totalCoverage,
                        strandCoverage,
                        contextCoverage,
                        methylatedCoverage);
                // The site is converted to a feature before it is added to the tracklet.
                trackletBuilder.add(site.toFeature());
            }
        }
    }
}
