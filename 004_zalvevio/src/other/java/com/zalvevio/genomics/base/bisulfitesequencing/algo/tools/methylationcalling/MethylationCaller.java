/*
 * Turns bisulfite read tracks into one methylation feature track per methylation context, and
 * optionally into a track list and a report. calculate loads parameters into fields, gathers the
 * input tracks and their genome, and creates a feature track builder per context. Worker threads
 * then take chromosome indices from a shared counter and run processChromosome. That method calls
 * methylation through MethylationCaller2 and stores each finished tracklet in the shared builders.
 * After every worker returns, finishTracks turns the builders into tracks, which are posted before
 * the optional outputs. Builders are registered with a temporary object manager so that any left
 * unfinished get disposed.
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
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MethylationContext;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MethylationContexts;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MethylationPreset;

import java.util.ArrayList;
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

/**
 * calculate sizes its own thread pool from Platform.getProcessorCount rather than from the bounds
 * given here.
 */
@NonExclusive( minThreads = 1, maxThreads = -1 )
public class MethylationCaller extends Algo {
    public static long serialVersionUID = -1874724763633723712L;

    private static final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();


    /**
     * The input channel takes one or more read tracks. The per-context methylation tracks can be
     * several objects, while the track list and the report are single objects.
     */
    public static final ChannelDescription< MatchTrack > readsTrackChannel = new ChannelDescription< MatchTrack >(
            "Reads Track",
            "Reads Track",
            MatchTrack.class,
            "reads-track",
            Multiplicity.AT_LEAST_ONE
    );

    public static final ChannelDescription< FeatureTrack > methylationTrackChannel = new ChannelDescription< FeatureTrack >(
            "Methylation Track",
            "Methylation Track",
            FeatureTrack.class,
            "methylation-track",
            Multiplicity.AT_LEAST_ONE
    );

    public static final ChannelDescription< TrackList > methylationTrackListChannel = new ChannelDescription< TrackList >(
            "Methylation Track List",
            "Methylation Track List",
            TrackList.class,
            "methylation-track-list",
            Multiplicity.ONE
    );

    public static final ChannelDescription< Report > reportChannel = new ChannelDescription< Report >(
            "Graphical Report",
            "Report with summaries and plots",
            Report.class,
            "methylation-report",
            Multiplicity.ONE
    );


    /**
     * These fields are filled by loadParameters, collectInputTracks and createBuilders at the
     * start of calculate, and worker threads then read them. methylationSummary also serves as the
     * lock for merging the counts of each chromosome.
     */
    private MethylationCallerParameters methylationParameters;
    private boolean ignoreNonSpecificMatches;
    private boolean ignoreDuplicateMatches;
    private boolean ignoreBrokenPairs;
    private int read1SoftClip;
    private int read2SoftClip;
    private MethylationPreset methylationContextGroup;
    private boolean confirmMethylationContextsInReads;
    private int minStrandCoverage;
    private FeatureTrack windowTrack;
    private Genome genome;
    private int chromosomeCount;
    private List< MatchTrack > readTracks;
    private String outputBaseName;
    private long totalMatchCount;
    private CallCounts methylationSummary;
    private TemporaryObjectManager temporaryObjects;
    private SortedMap< MethylationContext, CoverageCounts > contextCounts;
    private SortedMap< MethylationContext, FeatureTrackBuilder > contextTrackBuilders;


    public
    MethylationCaller( ApplicationContext applicationContext ) {
        super( applicationContext );

        addInputChannel( readsTrackChannel.createDefaultInputChannel() );
        addOutputChannel( methylationTrackChannel.createDefaultOutputChannel() );
        addOutputChannel( methylationTrackListChannel.createDefaultOutputChannel() );
        addOutputChannel( reportChannel.createDefaultOutputChannel() );
    }


    public
    String getName() {
        return "Call Methylation Levels";
    }


    public
    String getClassKey() {
        return "call_methylation_levels";
    }


    public
    double getVersion() {
        return 0.1;
    }


    protected
    MethylationCallerParameters createParameters( AlgoParameters parameters ) {
        return new MethylationCallerParameters( parameters );
    }


    public
    void checkParametersAndInput( Target< String > failPoint ) {
        // After the base checks pass, a non-null message from BisulfiteInputValidator is reported
        // through failPoint.
        super.checkParametersAndInput( failPoint );
        KnownEndIteratorProvider inputProvider = super.getInputObjectsIteratorProvider();
        String errorMessage = BisulfiteInputValidator.validateInputs( inputProvider );
        if( errorMessage != null ) {
            failPoint.put( errorMessage );
            return;
        }
    }


    public
    void alignParametersToChannelUse( Set< ? extends ChannelDescription< ? > > activeChannels, Target< String > failMessage ) {
        // Switches on the track list and report flags in a parameters wrapper built over
        // getParameters() when their channels are active. An inactive channel leaves its flag
        // unchanged.
        MethylationCallerParameters parameters = new MethylationCallerParameters( getParameters() );
        if( activeChannels.contains( methylationTrackListChannel ) )
            parameters.outputTrackList.put( true );
        if( activeChannels.contains( reportChannel ) )
            parameters.outputMethylationReport.put( true );
    }


    public
    void calculate( OutputHandler handler, CallableExecutor access ) throws AlgoException, InterruptedException {
        // Order matters here. loadParameters sets the fields that collectInputTracks and
        // createBuilders use, and all three must finish before any worker calls processChromosome.
        loadParameters();
        collectInputTracks();
        createBuilders();
        List< FeatureTrack > collectedTracks;
        int cpuCount = Platform.getProcessorCount();
        // There is one worker per processor, and each worker loops over chromosomes. A long
        // chromosome keeps one worker busy while the other workers take the remaining ones.
        ExecutorService threadPool = Executors.newFixedThreadPool( cpuCount );
        CompletionService< Object > completionService = new ExecutorCompletionService< Object >( threadPool );
        try {
            AtomicInteger nextChromosome = new AtomicInteger( 0 );
            for( int i = 0; i < cpuCount; i++ ) {
                final int processorNumber = i;
                completionService.submit(
                    new Callable< Object >() {
                        public
                        FeatureTracklet call() throws Exception {
                            String cachedName = Thread.currentThread().getName();
                            // The thread is renamed to the class key plus the worker number while
                            // the loop runs, and the cached name is restored after the loop.
                            Thread.currentThread().setName( getClassKey() + processorNumber );
                            // each worker keeps taking the next unprocessed chromosome
                            while( true ) {
                                // getAndIncrement hands each chromosome index to exactly one
                                // worker. An index at or past chromosomeCount ends the worker; for
                                // example, with 3 chromosomes and 4 workers, one worker exits at
                                // once.
                                int current = nextChromosome.getAndIncrement();
                                if( current >= chromosomeCount )
                                    break;
                                processChromosome( current );
                            }
                            Thread.currentThread().setName( cachedName );
                            return null;
                        }
                    }
                );
            }
            // shutdown only stops new submissions. The take loop waits for exactly cpuCount
            // results, and get() rethrows a worker's failure as an ExecutionException, which the
            // catch block unwraps.
            threadPool.shutdown();
            for( int i = 0; i < cpuCount; i++ )
                completionService.take().get();

            // This runs only after every worker has returned, so the tracklets of all chromosomes
            // are already in the builders.
            collectedTracks = finishTracks();
        } catch( Exception e ) {
            // On any failure the remaining workers are interrupted and given up to 60 seconds to
            // stop. An InterruptedException is then rethrown as it is, a worker failure becomes an
            // AlgoException around its cause, and anything else is wrapped directly.
            threadPool.shutdownNow();
            threadPool.awaitTermination( 60, TimeUnit.SECONDS );
            if( e instanceof InterruptedException )
                throw (InterruptedException)e;
            if( e instanceof ExecutionException )
                throw new AlgoException( ( (ExecutionException)e ).getCause() );
            throw new AlgoException( e );
        } finally {
            // This also runs on success. By then finishTracks and processChromosome have
            // deregistered every builder they finished, so only unfinished builders are left to
            // dispose.
            temporaryObjects.disposeAll();
        }

        OutputChannels.postAll( getOutputChannel( methylationTrackChannel ), collectedTracks );
        handler.postOutputObjects( collectedTracks, this );

        if( methylationParameters.outputTrackList.get() ) {
            // The track list collects the input read tracks, the optional window track and the new
            // methylation tracks, all on the genome of the first input track.
            TrackList outputTracks = trackFactory.createTrackList( AlgoOutputNamingTools.createTaggedName( outputBaseName, "MethylationLevels" ), genome );
            outputTracks.startNoUndoBlock();
            outputTracks.addAll( readTracks );
            if( windowTrack != null )
                outputTracks.add( (Track)windowTrack );
            outputTracks.addAll( collectedTracks );
            addHistory( outputTracks );
            outputTracks.endNoUndoBlock();
            OutputChannels.postSingleton( getOutputChannel( methylationTrackListChannel ), outputTracks );
            handler.postOutputObjects( outputTracks, this );
        }

        if( methylationParameters.outputMethylationReport.get() ) {
            // The report uses the classification counts and per-context coverage counts that the
            // workers merged under the methylationSummary lock.
            Report report = MethylationCallerReportBuilder.buildReport( readTracks, methylationSummary, contextCounts, getApplicationContext() );
            report.startNoUndoBlock();
            report.setName( AlgoOutputNamingTools.createTaggedName( outputBaseName, "Methylation-report" ) );
            addHistory( report );
            report.endNoUndoBlock();
            OutputChannels.postSingleton( getOutputChannel( reportChannel ), report );
            handler.postOutputObjects( report, this );
        }
    }


    private
    void addHistory( ClcObject object ) {
        object.addHistory( AlgoHistoryTools.createEnrichedEntry( object, this ) );
    }


    private
    void loadParameters() {
        // Copies each parameter into a field so that worker threads read plain values. The later
        // null checks on windowTrack make the window track optional.
        methylationParameters = new MethylationCallerParameters( getParameters() );
        ignoreNonSpecificMatches = methylationParameters.ignoreNonSpecificMatches.get();
        ignoreDuplicateMatches = methylationParameters.ignoreDuplicateMatches.get();
        ignoreBrokenPairs = methylationParameters.ignoreBrokenPairs.get();
        read1SoftClip = methylationParameters.read1SoftClip.get();
        read2SoftClip = methylationParameters.read2SoftClip.get();
        methylationContextGroup = methylationParameters.methylationContextGroup.get();
        confirmMethylationContextsInReads = methylationParameters.confirmMethylationContextsInReads.get();
        minStrandCoverage = methylationParameters.minStrandCoverage.get();
        windowTrack = (FeatureTrack)methylationParameters.windowTrack.getClcObject( getApplicationContext() );
    }


    private
    void collectInputTracks() {
        // The first input track supplies the output base name and the genome. Match counts from
        // every track are summed over that genome's chromosomes into totalMatchCount, which is the
        // denominator for progress.
        KnownEndIteratorProvider inputProvider = super.getInputObjectsIteratorProvider();
        readTracks = new ArrayList< MatchTrack >();
        outputBaseName = null;
        genome = null;
        for( ClcObject clcObject: inputProvider ) {
            MatchTrack readTrack = (MatchTrack)clcObject;
            if( outputBaseName == null ) {
                outputBaseName = readTrack.getName();
                genome = readTrack.getGenome();
            }
            readTracks.add( readTrack );
            for( Chromosome chromosome: genome )
                totalMatchCount += readTrack.getTracklet( chromosome ).asMatchList().getMatchCount();
        }
        // chromosomeCount is the exclusive upper bound for the chromosome indices that workers
        // take.
        chromosomeCount = genome.size();
        methylationSummary = new CallCounts();
    }


    private
    void createBuilders() {
        // Every context in the preset gets a CoverageCounts entry, but MethylationContext.ANY gets
        // no track builder and so yields no output track. The TreeMaps keep both maps in
        // MethylationContext order.
        temporaryObjects = new TemporaryObjectManager();
        contextTrackBuilders = new TreeMap< MethylationContext, FeatureTrackBuilder >();
        contextCounts = new TreeMap< MethylationContext, CoverageCounts >();
        for( MethylationContext context: methylationContextGroup.getContexts() ) {
            if( !context.equals( MethylationContext.ANY ) ) {
                String contextName = context.getName() + "-methylation";
                String methylationTrackName = AlgoOutputNamingTools.createTaggedName( outputBaseName, contextName );
                FeatureTrackBuilder methylationTrackBuilder = trackFactory.createFeatureTrackBuilder( methylationTrackName, genome );
                // The builder is registered so that it is disposed if calculate fails before
                // finishTracks finishes it.
                temporaryObjects.registerCleanupable( methylationTrackBuilder );
                contextTrackBuilders.put( context, methylationTrackBuilder );
            }
            contextCounts.put( context, new CoverageCounts() );
        }
    }


    private
    List< FeatureTrack > finishTracks() {
        // Tracks come out in the context order of the TreeMap. Each track is tagged with its
        // context, its builder is deregistered from cleanup because it is now finished, and the
        // track gets a history entry.
        List< FeatureTrack > result = new ArrayList< FeatureTrack >();
        for( Map.Entry< MethylationContext, FeatureTrackBuilder > contextBuilder: contextTrackBuilders.entrySet() ) {
            FeatureTrackBuilder builder = contextBuilder.getValue();
            FeatureTrack track = builder.finish( FeatureTrackType.of( CreateSet.of( FeatureTypes.METHYLATION_SITE ) ) );
            MethylationContexts.setContext( track, contextBuilder.getKey() );
            temporaryObjects.deregisterCleanupable( builder );
            track.startNoUndoBlock();
            addHistory( track );
            track.endNoUndoBlock();
            result.add( track );
        }
        return result;
    }


    private
    void processChromosome( int chromosomeNumber ) throws InterruptedException {
        // Runs on a worker thread for one chromosome index. It gathers that chromosome's tracklet
        // from every read track and builds a collector for each context that has a track builder.
        // It then runs MethylationCaller2, passes each finished tracklet to its context's track
        // builder under this chromosome number, and merges the counts.
        Chromosome chromosome = genome.chromosome( chromosomeNumber );
        List< MatchTracklet > readTracklets = new ArrayList< MatchTracklet >();
        List< MatchList > readMatchLists = new ArrayList< MatchList >();
        long matchCount = 0;
        for( MatchTrack readTrack: readTracks ) {
            MatchTracklet tracklet = readTrack.getTracklet( chromosome );
            readTracklets.add( tracklet );
            MatchList matchList = tracklet.asMatchList();
            readMatchLists.add( matchList );
            matchCount += matchList.getMatchCount();
        }
        // The reference sequence comes from the tracklet of the first read track, and all read
        // tracks are called against that one reference.
        SymbolSource reference = readTracklets.get( 0 ).getReferenceSequence();
        double progressIncrement;
        // Example: a chromosome holding 250 of 1000 total matches gets a child activity worth
        // 0.25. A total of zero gives an increment of 0.0 and avoids dividing by zero.
        if( totalMatchCount == 0 )
            progressIncrement = 0.0;
        else
            progressIncrement = matchCount / (double)totalMatchCount;
        Activity methylationActivity = getActivity().getChildActivity( progressIncrement );
        SortedMap< MethylationContext, MethylationSiteCollector > collectors = new TreeMap< MethylationContext, MethylationSiteCollector >();
        // Contexts without a track builder, such as ANY, get a null collector, but their counts
        // are still merged later through engine.getCounter.
        for( MethylationContext context: methylationContextGroup.getContexts() ) {
            if( contextTrackBuilders.containsKey( context ) ) {
                FeatureTrackletBuilder fragmentBuilder = trackFactory.createFeatureTrackletBuilder( chromosome );
                temporaryObjects.registerCleanupable( fragmentBuilder );
                collectors.put( context, new MethylationSiteCollector( fragmentBuilder ) );
            } else
                collectors.put( context, null );
        }
        ReadClassifier classifier = new ReadClassifier( ignoreNonSpecificMatches, ignoreDuplicateMatches, ignoreBrokenPairs );
        // The window cursor, when there is one, is closed in the finally block even if calling
        // throws.
        TrackCursor windowCursor = windowTrack == null ? null : windowTrack.getTracklet( chromosome ).getCursor();
        MethylationCaller2 engine = new MethylationCaller2(
                methylationActivity,
                reference,
                readMatchLists,
                classifier,
                read1SoftClip,
                read2SoftClip,
                confirmMethylationContextsInReads,
                windowCursor,
                collectors
        );
        try {
            engine.callMethylation();
        } finally {
            if( windowCursor != null )
                windowCursor.close();
        }
        for( MethylationContext context: methylationContextGroup.getContexts() ) {
            if( contextTrackBuilders.containsKey( context ) ) {
                FeatureTrackletBuilder contextFragmentBuilder = collectors.get( context ).builder;
                // Each tracklet builder is finished and deregistered before its tracklet is
                // stored, so only builders that never finish stay under cleanup.
                FeatureTracklet finishedFragment = contextFragmentBuilder.finish();
                temporaryObjects.deregisterCleanupable( contextFragmentBuilder );
                contextTrackBuilders.get( context ).put( chromosomeNumber, finishedFragment );
            }
        }
        // Several workers can finish at the same time, so the merge into the shared summary and
        // into contextCounts happens while holding the methylationSummary lock.
        synchronized( methylationSummary ) {
            methylationSummary.add( classifier.getCounts() );
            for( MethylationContext context: methylationContextGroup.getContexts() )
                contextCounts.get( context ).add( engine.getCounter( context ) );
        }
        // Marks this chromosome's share of the overall progress as complete.
        methylationActivity.setProgress( 1 );
    }


    /**
     * Receives each cytosine call from MethylationCaller2 and turns those that pass the coverage
     * filter into methylation site features in the tracklet builder for its chromosome.
     */
    private
    class MethylationSiteCollector implements CytosineCallback {
        private
        MethylationSiteCollector( FeatureTrackletBuilder builder ) {
            this.builder = builder;
        }


        public
        void onCytosine( MethylationContext context, int position, Region.Strand strand,
                         boolean covered, int totalCoverageCount,
                         int strandCoverageCount, int contextCoverageCount, int methylCount ) {
            // Skips uncovered sites and sites whose context coverage is below minStrandCoverage.
            // For example, with minStrandCoverage 5, a site with context coverage 4 is dropped and
            // a site with 5 is kept.
            if( !covered || contextCoverageCount < minStrandCoverage )
                return;
            MethylationLevel level = new MethylationLevel(
                    context.getName(),
                    position,
                    strand,
                    totalCoverageCount,
                    strandCoverageCount,
                    contextCoverageCount,
                    methylCount
            );
            builder.add( level.toFeature() );
        }


        private final FeatureTrackletBuilder builder;
    }


    protected
    AlgoParametersInterpreter getInterpreter( AlgoParameters parameters ) {
        // Returns the same MethylationCallerParameters type that createParameters builds.
        return createParameters( parameters );
    }
}
