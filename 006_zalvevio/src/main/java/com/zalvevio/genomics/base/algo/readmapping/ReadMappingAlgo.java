/*
 * Maps sequencing reads against reference sequences and turns the matches into the outputs the
 * parameters ask for: a cluster-based mapping or a match track, lists of unmapped reads, and a
 * mapping report. calculate runs a fixed sequence of steps: flight checks, reference indexing
 * under a lock shared by every instance, optional paired-distance estimation on sampled reads,
 * chunked mapping, and finally building and posting the outputs. Mapping uses two single-thread
 * pools, so one chunk can be mapped while the cas file of the previous chunk is parsed into the
 * match, read and stats consumers. A TemporaryObjectManager owns references, consumers, reads and
 * temporary files, and its disposeAll in the outer finally releases whatever is still registered
 * on every exit path. The static initializer registers four sample-report summary registrants,
 * which read values back out of the mapping report's summary table.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.process.NullActivityWithCheckStop;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algovalidation.NoAlgoValidation;
import com.zalvevio.api.clc.algovalidation.SkippedAlgoValidation;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportQueryingException;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryEvaluation;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryOperator;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistrant;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistry;
import com.zalvevio.api.clc.report.summary.SummaryElementCalculatorInput;
import com.zalvevio.api.clc.report.summary.support.NumericSummaryEvaluations;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.GroupDefinition;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ClusterBasedReadMappingObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.cell.TrackMatchConsumerIndex;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchManager;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingInputReadType;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingReportCalculator;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingReportIdentifiers;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingSampleReportSummaryIdentifiers;
import com.zalvevio.api.genomics.base.algo.readmapping.Reads;
import com.zalvevio.api.genomics.base.algo.readmapping.ReferencesImpl;
import com.zalvevio.api.genomics.base.pairdist.PairDistEstimationStatus;
import com.zalvevio.api.genomics.base.pairdist.PairDistResult;
import com.zalvevio.api.server.command.client.PublicCommandKeys;
import com.zalvevio.datatypes.bioinformatics.samplereport.ParagraphImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.PresenterParametersImpl;
import com.zalvevio.genomics.base.algo.assembly.cell.ClusterMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.CollectingReadConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.DisposingMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.DisposingReadConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.ReadMappingStatsConsumer;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * Besides running the mapping, the class acts as a PermissionController: getDeniedPermissions
 * reports all permissions for any object it is asked about, the other permission queries report
 * none, and getReason supplies the "in progress" text.
 */
@Exclusive
@NoAlgoValidation(skippedCheck = SkippedAlgoValidation.UID, reason = "algoVersionUID is changing depending on algoVariant used")
public class ReadMappingAlgo extends Algo implements PermissionController {
    static final String ID = PublicCommandKeys.READ_MAPPING_COMMAND_KEY;
    static final double VERSION = 1.9;
    /**
     * The channel demands at least one reads object; calculate also ends early with a message when
     * the materialized list is empty.
     */
    public static final ChannelDescription<NucleotideSequenceSource> READS_INPUT = ChannelDescription.create("Reads", NucleotideSequenceSource.class, "reads", Multiplicity.AT_LEAST_ONE);
    public static final ChannelDescription<MatchTrack> TRACK_OUTPUT = ChannelDescription.create("Reads Track", MatchTrack.class, "reads-track");
    public static final ChannelDescription<ClusterBasedReadMappingObject> CLUSTER_OUTPUT = ChannelDescription.create("Read Mapping", ClusterBasedReadMappingObject.class, "read-mapping");
    public static final ChannelDescription<Report> REPORT_OUTPUT = ChannelDescription.create("Mapping Report", Report.class, "mapping-report");
    public static final ChannelDescription<NucleotideSequenceList> UNMAPPED_READS_OUTPUT = ChannelDescription.create("Unmapped Reads", NucleotideSequenceList.class, "un-mapped-reads");
    /**
     * These four weights split the algorithm's progress measurer: indexing 0.1, paired-distance
     * estimation 0.02, mapping 0.6 and finalizing 0.08, which add up to 0.8 of the whole.
     */
    private static final double INDEX_REFERENCES_FRACTION = 0.1;
    private static final double ESTIMATE_PAIRED_DIST_FRACTION = 0.02;
    private static final double MAP_READS_FRACTION = 0.6;
    private static final double FINALIZE_MAPPING_FRACTION = 0.08;
    /**
     * The four summary labels are returned by getNameForReport of the matching registrants below.
     */
    public static final String SUMMARY_SECTION_INPUT_READS = "Number of input reads";
    public static final String SUMMARY_SECTION_INPUT_READS_AVERAGE_LENGTH = "Average length of input reads";
    public static final String SUMMARY_SECTION_PCT_READS_MAPPED = "Percentage of reads mapped";
    public static final String SUMMARY_SECTION_PCT_READS_MAPPED_PAIRS = "Percentage of reads mapped in pairs";
    // global lock ensuring only one reference indexing is done at any time
    private static ReentrantLock indexLock = new ReentrantLock();
    /**
     * Set to true only around the calls into references.prepareIndexes, estimatePairedDistances
     * and ReadMapper.mapReads, and reset right after each one; isSuspendable reads it. The
     * mapper-pool thread also writes it, which is why it is atomic.
     */
    private AtomicBoolean isCallingAssemblyCell = new AtomicBoolean(false);
    /**
     * Supplies the name, class key, version, parameter interpreters, history entry and report
     * identifier, so one algorithm class can serve several variants.
     */
    private final ReadMappingAlgoVariant algoVariant;
    /**
     * Passed unchanged to ReferencesImpl, to paired-distance estimation and to every ReadMapper.
     */
    private final ReadMappingAlgoExecutableVariant readMapperVariant;
    /**
     * Decides whether circular matches are allowed, and builds the match consumer index for
     * cluster mode and for track mode.
     */
    private final MatchConsumerStrategy matchConsumerStrategy;

    static {
        // Runs once, when the class is initialized. It registers the section builder and puts the
        // four summary registrants into the global registry.
        ReadMappingSectionBuilder.registerReadMappingSectionBuilder();
        SampleReportSummaryRegistry registry = SampleReportSummaryRegistry.getInstance();
        registry.register(new ReadMappingAlgo.NumberOfReadsSampleReportSummaryRegistrant());
        registry.register(new ReadMappingAlgo.AverageLengthSampleReportSummaryRegistrant());
        registry.register(new ReadMappingAlgo.PercentageMappedSampleReportSummaryRegistrant());
        registry.register(new ReadMappingAlgo.PercentageMappedPairsSampleReportSummaryRegistrant());
    }

    /**
     * An empty static method; calling it forces class initialization and therefore runs the static
     * block above.
     */
    public static void touch() {
    }

    /**
     * Registers exactly one input channel and four output channels. alignParametersToChannelUse
     * later derives the output flags from whichever of these channels are connected.
     */
    ReadMappingAlgo(ApplicationContext applicationContext, ReadMappingAlgoVariant algoVariant, ReadMappingAlgoExecutableVariant readMapperVariant,
                    MatchConsumerStrategy matchConsumerStrategy) {
        super(applicationContext);
        this.algoVariant = algoVariant;
        this.readMapperVariant = readMapperVariant;
        this.matchConsumerStrategy = matchConsumerStrategy;

        this.addInputChannel(READS_INPUT.createDefaultInputChannel());
        this.addOutputChannel(TRACK_OUTPUT.createDefaultOutputChannel());
        this.addOutputChannel(CLUSTER_OUTPUT.createDefaultOutputChannel());
        this.addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
        this.addOutputChannel(UNMAPPED_READS_OUTPUT.createDefaultOutputChannel());
    }

    /**
     * Ensure that we don't suspend this task if it is calling an AssemblyCell
     */
    @Override
    public boolean isSuspendable() {
        // Reports the task as not suspendable for as long as one of the flagged external calls is
        // running.
        return !this.isCallingAssemblyCell.get();
    }

    /**
     * Align parameters according to channels used by the post
     */
    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> problems) {
        // Cluster and track outputs exclude each other. If both are connected, the method records
        // a problem and returns before it changes any parameter.
        if (usedChannels.contains(ReadMappingAlgo.CLUSTER_OUTPUT) && usedChannels.contains(ReadMappingAlgo.TRACK_OUTPUT)) {
            problems.put("Only one type of mapping result can be output");
            return;
        }
        // The parameter values are set through the ReadMappingParameters interpreter built over
        // this algorithm's parameters.
        ReadMappingParameters p = new ReadMappingParameters(this.getParameters());
        if (usedChannels.contains(ReadMappingAlgo.CLUSTER_OUTPUT)) {
            p.outputMode.put(ReadMappingParameters.OutputMode.CLUSTER);
        } else if (usedChannels.contains(ReadMappingAlgo.TRACK_OUTPUT)) {
            p.outputMode.put(ReadMappingParameters.OutputMode.TRACK);
        } else {
            // With no mapping output connected, the output mode is null. calculate then posts
            // neither mapping object, and getMatchConsumers falls back to a
            // DisposingMatchConsumerIndex.
            p.outputMode.put(null);
        }
        // The report and unmapped-read flags simply mirror whether their channels are connected.
        p.createReport.put(usedChannels.contains(ReadMappingAlgo.REPORT_OUTPUT));
        p.collectUnmapped.put(usedChannels.contains(ReadMappingAlgo.UNMAPPED_READS_OUTPUT));
    }

    @Override
    public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
        return algoVariant.getInterpreters(parameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        ReadMappingParameters algoParameters = new ReadMappingParameters(getParameters());
        // Validation that depends on the references runs only when the reference parameter
        // resolves to objects. The reads input is always checked, after the superclass checks.
        if (algoParameters.references.getClcObjects(getApplicationContext()) != null) {
            ReadMapper.validateParameterInputs(algoParameters, problems, getApplicationContext());
        }
        super.checkParametersAndInput(problems);
        ReadMapper.validateReadsInput(getInputObjectsIteratorProvider(), problems);
    }

    @Override
    public String getName() {
        return algoVariant.getName();
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // Every output decision below is read from this parameter view: output mode, masking mode,
        // collectUnmapped and createReport.
        ReadMappingParameters p = new ReadMappingParameters(getParameters());
        ReferencesImpl references = new ReferencesImpl(p, matchConsumerStrategy.allowCircularMatches(), getApplicationContext(), readMapperVariant);

        // The input iterator is copied into a list because the reads are walked several times:
        // flight check, counting, paired-distance sampling, splitting, naming and the history
        // entry.
        List<ClcObject> originalReadObjects = IteratorTools.getList(getInputObjectsIterator());
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            // The references are registered before the flight check, so the early return below
            // still disposes them through disposeAll.
            tom.registerCleanupable(references);
            try {
                // A failed flight check is not an error. Its message is posted and the run ends
                // without outputs.
                flightCheck(p, references, originalReadObjects, handler);
            } catch (FlightCheckException re) {
                // signal message and end (don't throw exception)
                handler.postMessage(re.getMessage(), this);
                return;
            }

            handler.postStatus("Preparing " + references.getSizeDescription(), this);
            // May block while another run holds the shared index lock.
            indexReferences(handler, references);

            // Receives every match and read outcome. Its counts feed the comment text, the output
            // sizes and the report.
            ReadMappingStatsConsumer statsConsumer = new ReadMappingStatsConsumer(references.getGenome());
            MatchConsumerIndexWrapper matchConsumers = getMatchConsumers(p, references);
            CasMatchResult.ReadConsumerIndex readConsumers;
            // When unmapped reads are wanted, a collecting index is built from the original read
            // objects, and it later produces the unmapped sequence lists. Otherwise the reads are
            // passed to a disposing index.
            if (p.collectUnmapped.get()) {
                readConsumers = CollectingReadConsumerIndex.createPotentiallyEmptyFromReadObjects(originalReadObjects);
            } else {
                readConsumers = new DisposingReadConsumerIndex();
            }
            // Registered so that a failure during mapping still disposes them. Both are
            // deregistered later, after their outputs have been built.
            tom.registerCleanupables(matchConsumers, readConsumers);
            MatchCasBuilder.MatchHandler matchHandler = MatchHandlerImpl.getMatchHandler(matchConsumers, //
                    readConsumers, //
                    statsConsumer);

            // Every output name derives from the first read object's name; the flight check
            // guarantees that the list is not empty.
            String baseOutputName = originalReadObjects.get(0).getName();
            // The count of regular sequences across all inputs is the denominator for mapping
            // progress and the number shown in the mapping status.
            long totalReadCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, originalReadObjects);
            Map<NucleotideBasicSequenceAccessible, PairDistResult> estimatedPairedDistances;
            // When estimation does not apply, the distance map stays empty and the estimation
            // share of progress is marked complete at once, so the overall progress still adds up.
            if (Reads.canEstimatePairedDistances(originalReadObjects, p)) {
                Activity estimatePairedDistancesActivity = startActivity(handler, "Estimating paired distance range(s)",
                        ESTIMATE_PAIRED_DIST_FRACTION);
                // Estimation runs on a sampled read set, which is disposed as soon as the
                // distances are known.
                Reads sreads = Reads.prepareSampledReads(originalReadObjects, tom, getActivityForStopCheck());
                isCallingAssemblyCell.set(true);
                estimatedPairedDistances = sreads.estimatePairedDistances(p, references, getApplicationContext(), estimatePairedDistancesActivity, readMapperVariant);
                isCallingAssemblyCell.set(false);
                endActivity(estimatePairedDistancesActivity);
                // Each read object gets a status line with its range. A separate message is posted
                // only when getPairDistStatus returns non-null, that is, when the status is not
                // EVERYTHING_OKAY.
                for (Map.Entry<NucleotideBasicSequenceAccessible, PairDistResult> entry : estimatedPairedDistances.entrySet()) {
                    handler.postStatus("    " + formatPairDistResult(entry.getValue(), entry.getKey()), this);
                    String messageStr = getPairDistStatus(entry.getValue(), entry.getKey());
                    if (messageStr != null) {
                        handler.postMessage(messageStr, this);
                    }
                }
                tom.disposeCleanupable(sreads);
            } else {
                estimatedPairedDistances = Collections.emptyMap();
                getChildMeasurer(ESTIMATE_PAIRED_DIST_FRACTION).setProgress(1);
            }

            // Adds up the match counts returned by readCasFile, which drive the mapping progress
            // bar. The mapped-read figure reported later comes from statsConsumer instead.
            AtomicLong mapped = new AtomicLong(0);
            Activity mappingActivity = startActivity(handler, String.format("Mapping %s", StringTools.getCountString(totalReadCount, "read", "%,d")), MAP_READS_FRACTION);
            // Holds a failure from either worker thread; set overwrites, so the last failure
            // recorded is the one kept. It is rethrown only after both pools have drained.
            AtomicReference<AlgoException> exception = new AtomicReference<>(null);

            // Each pool has one thread, so chunks are mapped one after another and parsed one
            // after another, in submission order. Mapping of one chunk overlaps with parsing of
            // the chunk before it.
            ExecutorService mapperThreadPool = Executors.newFixedThreadPool(1, new BasicThreadFactory.Builder().namingPattern("read-mapping-mapper-%d").build());
            ExecutorService buildingThreadPool = Executors.newFixedThreadPool(1, new BasicThreadFactory.Builder().namingPattern("read-mapping-building-%d").build());
            try {
                // The iterator yields groups of Reads parts, built from the original reads and the
                // estimated distances. Each group is mapped part by part.
                Reads.SplitReadsIterator splitReadsIterator = new Reads.SplitReadsIterator(originalReadObjects, estimatedPairedDistances, tom, getActivityForStopCheck(),
                        10000000L);
                for (Iterator<Reads> splitReads : IteratorTools.foreach(splitReadsIterator)) {
                    // One MatchManager serves a whole group. It is created lazily from the first
                    // part's reads provider and shared by every parsing task of that group. The
                    // AtomicReference gives the lambdas an effectively final holder.
                    AtomicReference<MatchManager> matchManager = new AtomicReference<>(null);
                    //run mapping per reads part to allow better parallelization
                    for (Reads reads : IteratorTools.foreach(splitReads)) {
                        if (matchManager.get() == null) {
                            MatchManager mm = new MatchManager(matchHandler, reads.asReadsProvider());
                            matchManager.set(mm);
                        }

                        // The mapper task checks for a stop request, maps the chunk into a
                        // temporary cas file with a new ReadMapper, and then queues the parsing of
                        // that file on the building pool.
                        mapperThreadPool.submit(() -> {
                            try {
                                getActivity().checkStop();
                                ReadMapper readMapper = new ReadMapper(p, getApplicationContext(), tom, readMapperVariant);
                                isCallingAssemblyCell.set(true);
                                FileUtil.TemporaryFileManager casFile = readMapper.mapReads(references, reads, getActivityForStopCheck());
                                isCallingAssemblyCell.set(false);
                                // The reads part can be released as soon as the cas file exists,
                                // because parsing reads only that file. This keeps at most a few
                                // chunks alive at a time.
                                tom.disposeCleanupables(reads); //dispose as soon as it is done processing
                                buildingThreadPool.submit(() -> {
                                    try {
                                        getActivity().checkStop();
                                        // Parsing pushes each match through matchHandler into the
                                        // match, read and stats consumers, and returns the number
                                        // of matches read. The temporary cas file is released
                                        // right after.
                                        long matchCount = matchManager.get().readCasFile(casFile.file, getActivityForStopCheck());
                                        tom.disposeCleanupables(casFile);
                                        mapped.addAndGet(matchCount);
                                        // Example: after two chunks yield 4,000,000 and 3,500,000
                                        // matches out of 10,000,000 reads, progress is set to
                                        // 7,500,000 of 10,000,000.
                                        updateProgress(mapped, totalReadCount, mappingActivity);
                                    } catch (InterruptedException e) {
                                        // ignore
                                    } catch (Throwable excep) {
                                        // InterruptedException is swallowed here. A stop request
                                        // surfaces instead through the checkStop that runs after
                                        // both pools have terminated.
                                        exception.set(new AlgoException(excep));
                                    }
                                });
                            } catch (InterruptedException e) {
                                // ignore
                            } catch (Throwable ae) {
                                exception.set(new AlgoException(ae));
                            }
                        });
                    }
                }
            } finally {
                // The mapper pool must drain first, because its tasks submit the parsing work.
                // Shutting the building pool down earlier would reject submissions that are still
                // pending.
                mapperThreadPool.shutdown();
                // The 10000-day timeout makes both waits effectively unbounded, so every submitted
                // task finishes before the results are used.
                mapperThreadPool.awaitTermination(10000, TimeUnit.DAYS);
                buildingThreadPool.shutdown();
                buildingThreadPool.awaitTermination(10000, TimeUnit.DAYS);
            }
            // This stop check comes before the stored exception is checked, so a user stop takes
            // precedence over a worker failure.
            getActivity().checkStop();

            checkException(exception);

            tom.disposeCleanupables(references);
            endActivity(mappingActivity);

            // Counts reads from the stats consumer, not matches. Zero here only posts a message;
            // the outputs are still built.
            long mappedReadCount = statsConsumer.getMappedReadCount();
            if (mappedReadCount == 0) {
                handler.postMessage("No reads could be mapped", this);
            }

            StringBuilder comment = new StringBuilder();
            // Example: 900 mapped and 100 unmapped reads give "Reads mapped: 900 of 1,000".
            comment.append(String.format("Reads mapped: %,d of %,d", mappedReadCount, statsConsumer.getMappedReadCount() + statsConsumer.getUnmappedReadCount()));
            if (!estimatedPairedDistances.isEmpty()) {
                comment.append("\nEstimated paired distance range(s):");
                for (Map.Entry<NucleotideBasicSequenceAccessible, PairDistResult> entry : estimatedPairedDistances.entrySet()) {
                    comment.append("\n    ").append(formatPairDistResult(entry.getValue(), entry.getKey()));
                }
            }
            // The count of mappings is the number of entries in the genome, for example "3
            // mappings".
            String mappingString = StringTools.getCountString(references.getGenome().size(), "mapping", "%,d");
            Activity finalizeMapping = startActivity(handler, String.format("Finalizing %s (%s)", mappingString,
                    StringTools.getCountString(mappedReadCount, "read", "%,d")), FINALIZE_MAPPING_FRACTION);
            // One history entry is built for the whole run. addHistory gives each posted object
            // its own clone.
            HistoryEntry historyEntry = algoVariant.getHistoryEntry(getApplicationContext(), getParameters(), originalReadObjects, comment.toString());
            if (p.outputMode.get() == ReadMappingParameters.OutputMode.CLUSTER) {
                // The cast relies on getMatchConsumers having built this index through
                // createClusterMatchConsumer for cluster mode, and on the wrapper returning it
                // unwrapped.
                ClusterBasedReadMappingObject clusters = ((ClusterMatchConsumerIndex)matchConsumers.getMatchConsumerIndex()).createClusters(references, baseOutputName,
                        mappedReadCount, historyEntry, finalizeMapping);
                addHistory(historyEntry, clusters);
                post(CLUSTER_OUTPUT, handler, clusters, "Read mapping");
            }
            if (p.outputMode.get() == ReadMappingParameters.OutputMode.TRACK) {
                // The track output is named by retagging the base name with "Reads". The cast
                // relies on createTrackMatchConsumer for track mode.
                MatchTrack track = ((TrackMatchConsumerIndex)matchConsumers.getMatchConsumerIndex()).createTrack(references, AlgoOutputNamingTools.createRetaggedName(baseOutputName, "Reads"),
                        mappedReadCount, finalizeMapping);
                addHistory(historyEntry, track);
                post(TRACK_OUTPUT, handler, track, "Read mapping");
            }
            // Done after the mapping output has been built from the index.
            tom.deregisterCleanupable(matchConsumers);
            endActivity(finalizeMapping);
            if (p.collectUnmapped.get()) {
                handler.postStatus("Collecting unmapped reads", this);
                // The lists are created with NullActivity, so this step reports no progress and
                // does not check for stop requests. Their names are retagged with "Unmapped
                // reads".
                List<NucleotideSequenceList> unmapped = ((CollectingReadConsumerIndex)readConsumers).createSequenceLists(AlgoOutputNamingTools.createRetaggedName(baseOutputName, "Unmapped reads"), NullActivity.INSTANCE);
                addHistory(historyEntry, unmapped);
                post(UNMAPPED_READS_OUTPUT, handler, unmapped, "Unmapped reads");
            }
            // Deregistered after the unmapped reads have been taken out; in disposing mode nothing
            // was collected.
            tom.deregisterCleanupable(readConsumers);
            if (p.createReport.get()) {
                handler.postStatus("Creating report", this);
                ReadMappingInputReadType inputReadType = ReadMappingInputReadType.from(originalReadObjects);
                // The report combines the stats consumer with the detected input read type and the
                // variant's report identifier. createSampleReport adds the sample report built
                // from the same stats.
                ReadMappingReportCalculator reportCalculator = new ReadMappingReportCalculator(baseOutputName, statsConsumer, inputReadType, algoVariant.getReportIdentifier(), getApplicationContext());
                Report report = reportCalculator.createReport(NullActivity.INSTANCE, createSampleReport(statsConsumer));
                addHistory(historyEntry, report);
                post(REPORT_OUTPUT, handler, report, "Mapping report");
            }
        } finally {
            // Releases everything still registered, whether the run completed, returned early or
            // threw an exception.
            tom.disposeAll();
        }
    }

    /**
     * Rethrows the worker failure that was recorded, if any; otherwise the method does nothing.
     */
    private void checkException(AtomicReference<AlgoException> exception) throws AlgoException {
        AlgoException algoException = exception.get();
        if (algoException != null) {
            throw algoException;
        }
    }

    /**
     * Only one run at a time can prepare indexes. tryLock takes the fast path; if the lock is
     * taken, a waiting activity with weight 0 and NaN progress is shown while lockInterruptibly
     * blocks.
     */
    private void indexReferences(OutputHandler handler, ReferencesImpl references) throws InterruptedException, AlgoException {
        try {
            if (!indexLock.tryLock()) {
                Activity waitActivity = startActivity(handler, "Waiting for index results", 0);
                waitActivity.setProgress(Double.NaN);
                indexLock.lockInterruptibly();
                waitActivity.setProgress(1);
            }
            Activity indexReferences = startActivity(handler, "Indexing " + references.getSizeDescription(), INDEX_REFERENCES_FRACTION);
            isCallingAssemblyCell.set(true);
            MessageHandler messageHandler = new OutputHandlerAsMessageHandler(handler, this);
            references.prepareIndexes(getApplicationContext(), indexReferences, messageHandler);
            isCallingAssemblyCell.set(false);
            endActivity(indexReferences);
        } finally {
            // The isHeldByCurrentThread test covers an interrupt during lockInterruptibly, when
            // the lock was never acquired. Calling unlock then would throw
            // IllegalMonitorStateException.
            if (indexLock.isHeldByCurrentThread()) {
                indexLock.unlock();
            }
        }
    }

    /**
     * Carries a user-facing message for a precondition failure. calculate catches it and turns it
     * into a posted message instead of an error.
     */
    private static class FlightCheckException extends Exception {

        private static final long serialVersionUID = 1L;

        public FlightCheckException(String msg) {
            super(msg);
        }
    }

    /**
     * Runs four fatal checks in order: mapper executable available, non-empty genome, genome not
     * fully masked, and at least one read object. The last two conditions only post warnings and
     * let mapping continue.
     */
    private void flightCheck(ReadMappingParameters p, ReferencesImpl references, List<ClcObject> originalReadObjects, OutputHandler handler) throws FlightCheckException {
        if (!CommandLineCall.isAvailable(getApplicationContext(), "clc_mapper_ilo")) {
            throw new FlightCheckException("Mapper executables are not available. Read mapping cannot be performed.");
        }
        if (references.getGenome().getLength() == 0) {
            throw new FlightCheckException("No reference sequence to map against");
        }
        if (references.getMaskedGenome().getLength() == 0) {
            throw new FlightCheckException("All of the references have been masked away");
        }
        if (originalReadObjects.isEmpty()) {
            throw new FlightCheckException("No reads to map");
        }
        if (!references.definesGenome() && p.outputMode.get() == ReadMappingParameters.OutputMode.TRACK) {
            handler.postMessage("Ambiguous sequence names will be made unique in track output", this);
        }
        if (!matchConsumerStrategy.allowCircularMatches() && references.getActualCircularity() != Genome.Circularity.ALL_LINEAR) {
            handler.postMessage("Circular references not supported. Output will be linear.", this);
        }
    }

    /**
     * Synchronized because the building thread calls it; calls on the same instance set progress
     * one at a time.
     */
    private synchronized void updateProgress(AtomicLong mapped, long totalReadCount, Activity act) {
        act.setProgress(mapped.get(), totalReadCount);
    }

    /**
     * A new wrapper around this algorithm's activity is built on each call and handed to the
     * sub-steps that take an Activity.
     */
    private Activity getActivityForStopCheck() {
        return new NullActivityWithCheckStop(getActivity());
    }

    /**
     * Chooses the base consumer from the output mode: cluster, track, or a disposing index when
     * neither output is used. Any masking mode other than NO_MASKING wraps that consumer in a
     * MaskedMatchConsumerIndex built with the references; otherwise it gets a plain wrapper.
     */
    private MatchConsumerIndexWrapper getMatchConsumers(ReadMappingParameters p, ReferencesImpl references) throws InterruptedException {
        CasMatchResult.MatchConsumerIndex matchConsumers;
        if (p.outputMode.get() == ReadMappingParameters.OutputMode.CLUSTER) {
            matchConsumers = matchConsumerStrategy.createClusterMatchConsumer(references.getGenome(), this.getParameters());
        } else if (p.outputMode.get() == ReadMappingParameters.OutputMode.TRACK) {
            matchConsumers = matchConsumerStrategy.createTrackMatchConsumer(references.getGenome(), this.getParameters());
        } else {
            matchConsumers = new DisposingMatchConsumerIndex(references.getGenome());
        }
        if (p.maskingMode.get() != ReadMappingParameters.MaskingMode.NO_MASKING) {
            return new MaskedMatchConsumerIndex(references, matchConsumers);
        } else {
            return new MatchConsumerIndexWrapper(matchConsumers);
        }
    }

    /**
     * Returns null for EVERYTHING_OKAY. Otherwise it builds, for example, "Paired distance
     * estimation for R1 (150 to 1,200 bp): " followed by the status text; the bracket part appears
     * only when an interval exists.
     */
    private static final String getPairDistStatus(PairDistResult pdr, ClcObject readObject) {
        if (pdr.getStatus() == PairDistEstimationStatus.EVERYTHING_OKAY) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("Paired distance estimation for ");
        sb.append(readObject.getName());
        if (pdr.getInterval() != null) {
            sb.append(" (");
            sb.append(formatPairDistInterval(pdr));
            sb.append(")");
        }
        sb.append(": ");
        sb.append(pdr.getStatus().getStatusText());
        return sb.toString();
    }

    /**
     * With an interval the text is "name: 150 to 1,200 bp". Without an interval and with a status
     * other than EVERYTHING_OKAY, the status text follows the name. An okay result without an
     * interval yields only "name: ".
     */
    private static final String formatPairDistResult(PairDistResult pdr, ClcObject readObject) {
        StringBuilder sb = new StringBuilder();
        sb.append(readObject.getName());
        sb.append(": ");
        if (pdr.getInterval() != null) {
            sb.append(formatPairDistInterval(pdr));
        } else if (pdr.getStatus() != PairDistEstimationStatus.EVERYTHING_OKAY) {
            if (pdr.getInterval() != null)
                sb.append(" (");
            sb.append(pdr.getStatus().getStatusText());
            if (pdr.getInterval() != null)
                sb.append(")");
        }
        return sb.toString();
    }

    private static String formatPairDistInterval(PairDistResult pdr) {
        // Uses grouping separators; for example, n1 = 1500 and n2 = 12000 give "1,500 to 12,000
        // bp".
        return String.format("%,d to %,d bp", pdr.getInterval().n1, pdr.getInterval().n2);
    }

    /**
     * Adds history only to objects that have none yet, and does so inside a no-undo block so the
     * change is not recorded as an undoable edit.
     */
    private static void addHistory(HistoryEntry entry, ClcObject object) {
        object.startNoUndoBlock();
        if (object.getHistory().isEmpty()) {
            object.addHistory(entry.clone());
        }
        object.endNoUndoBlock();
    }
    
    /**
     * Applies the single-object rule to each list element, so every sequence list gets its own
     * clone of the entry.
     */
    private static void addHistory(HistoryEntry entry, List<? extends ClcObject> objects) {
        for (ClcObject o : objects) {
            addHistory(entry.clone(), o);
        }        
    }
    
    /**
     * Posts the description as status, takes a child measurer weighted by fraction, and checks for
     * a stop request before the step begins. A stop therefore throws here, before any work starts.
     */
    private Activity startActivity(OutputHandler handler, String description, double fraction) throws InterruptedException {
        handler.postStatus(description, this);
        Activity child = getChildMeasurer(fraction);
        child.setCurrentActivity(description);
        child.checkStop();
        return child;
    }

    /**
     * Sets the child measurer to complete, so its full fraction counts toward the parent even if
     * the step reported less.
     */
    private void endActivity(Activity activity) {
        activity.setProgress(1);
    }

    /**
     * Denies every permission for any object and seeker; the notify, reserved and warn queries
     * below all report none.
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
     * Example: a variant named "Map Reads to Reference" gives "Map Reads to Reference is in
     * progress".
     */
    public String getReason() {
        return this.getName() + " is in progress";
    }

    @Override
    public String getClassKey() {
        // Class key and version both come from the variant, so runs of different variants report
        // different identities.
        return this.algoVariant.getClasskey();
    }
    
    @Override
    public double getVersion() {
        return algoVariant.getVersion();
    }
    
    /**
     * Packs the stats consumer's length distributions, paired distances, reference lengths, read
     * lengths and mapped-read count into data items with empty names. It then adds one paragraph,
     * grouped on read lengths and the multi-mapping summary, under "Read mapping report" inside
     * "Top section".
     */
    private SampleReport createSampleReport(ReadMappingStatsConsumer readMappingStats) {
        SampleReportFactory srf = FactoryManager.getInstance().getSampleReportFactory();
        SampleReportBuilder sampleReportBuilder = srf.createReportBuilder();
        DataItemsBuilder dataItemsBuilder = sampleReportBuilder.createDataItemsBuilder();
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.MAPPED_SINGLE_READ_LENGTHS, readMappingStats.getMappedSingleReadLengths()));
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.MAPPED_BROKEN_READ_LENGTHS, readMappingStats.getMappedBrokenReadLengths()));
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.MAPPED_PAIRED_READ_LENGTHS, readMappingStats.getMappedPairedReadLengths()));
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.MAPPED_UNMAPPED_READ_LENGTHS, readMappingStats.getUnmappedReadLengths()));
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.PAIRED_DISTANCES, readMappingStats.getPairedDistances()));
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.CHROMOSOME_LENGTHS, readMappingStats.getReferenceLengths()));
        SampleReportItemType readLengthsReportType = ReportItemTypeRegistry.READ_LENGTHS;
        dataItemsBuilder.add(srf.createDataItemFromData("", readLengthsReportType, readMappingStats.getReadLengths()));
        SampleReportItemType mappedReadsReportType = ReportItemTypeRegistry.MAPPED_READS_COUNT;
        dataItemsBuilder.add(srf.createDataItemFromData("", mappedReadsReportType, readMappingStats.getMappedReadCount()));
        SectionBuilder sectionBuilder = sampleReportBuilder.createSectionBuilder("Top section", "");
        SectionBuilder subSectionBuilder =  sectionBuilder.addSection("Read mapping report", "");
        List<GroupDefinition> grouping = CreateList.of(srf.createGroupDefinition(readLengthsReportType));
        grouping.add(srf.createGroupDefinition(ReportItemTypeRegistry.MULTI_READMAPPING_SUMMARY));
        ParagraphImpl item = new ParagraphImpl(grouping, "MultiReadMappingOverallCoverageStatistics", new PresenterParametersImpl());
        subSectionBuilder.addParagraph(item);
        return sampleReportBuilder.done();
    }

    /**
     * Every registrant below shares this report identifier and type name, so all four evaluate
     * against the same read-mapping report.
     */
    private static abstract class AbstractReadMappingSampleReportSummaryRegistrant implements SampleReportSummaryRegistrant {

        @Override
        public List<? extends ReportIdentifier> getReportIdentifiers() {
            return List.of(ReadMappingReportIdentifiers.REPORT);
        }

        @Override
        public String getReportTypeName() {
            return ReadMappingAlgoFacadeImpl.DEFAULT_READ_MAPPING_NAME_IN_COMBINE_REPORT;
        }
    }

    /**
     * Evaluates the total read count from the summary table, compared with GREATER_EQUALS by
     * default.
     */
    public static class NumberOfReadsSampleReportSummaryRegistrant extends AbstractReadMappingSampleReportSummaryRegistrant {

        public static final String CLASS_KEY = ReadMappingSampleReportSummaryIdentifiers.NUMBER_OF_READS;

        @Override
        public String getClassKey() {
            return CLASS_KEY;
        }

        @Override
        public String getNameForReport() {
            return SUMMARY_SECTION_INPUT_READS;
        }

        @Override
        public SampleReportSummaryOperator getDefaultOperator() {
            return SampleReportSummaryOperator.GREATER_EQUALS;
        }

        @Override
        public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
            return evaluateNumberOfReads(input);
        }
    }

    /**
     * Evaluates the average input read length from the summary table, compared with GREATER_EQUALS
     * by default.
     */
    public static class AverageLengthSampleReportSummaryRegistrant extends AbstractReadMappingSampleReportSummaryRegistrant {

        public static final String CLASS_KEY = ReadMappingSampleReportSummaryIdentifiers.AVEGAGE_LENGTH;

        @Override
        public String getClassKey() {
            return CLASS_KEY;
        }

        @Override
        public String getNameForReport() {
            return SUMMARY_SECTION_INPUT_READS_AVERAGE_LENGTH;
        }

        @Override
        public SampleReportSummaryOperator getDefaultOperator() {
            return SampleReportSummaryOperator.GREATER_EQUALS;
        }

        @Override
        public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
            return evaluateAverageLength(input);
        }
    }

    /**
     * Evaluates the mapped-read percentage, with a shorter label for the wizard, compared with
     * GREATER_EQUALS by default.
     */
    public static class PercentageMappedSampleReportSummaryRegistrant extends AbstractReadMappingSampleReportSummaryRegistrant {

        public static final String CLASS_KEY = ReadMappingSampleReportSummaryIdentifiers.PERCENTAGE_MAPPED;

        @Override
        public String getClassKey() {
            return CLASS_KEY;
        }

        @Override
        public String getNameForReport() {
            return SUMMARY_SECTION_PCT_READS_MAPPED;
        }

        @Override
        public String getNameForWizard() {
            return "% of reads mapped";
        }

        @Override
        public SampleReportSummaryOperator getDefaultOperator() {
            return SampleReportSummaryOperator.GREATER_EQUALS;
        }

        @Override
        public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
            return evaluatePercentageOfMappedReads(input);
        }
    }

    /**
     * Evaluates the percentage of reads mapped in pairs, with a shorter wizard label, compared
     * with GREATER_EQUALS by default.
     */
    public static class PercentageMappedPairsSampleReportSummaryRegistrant extends AbstractReadMappingSampleReportSummaryRegistrant {

        public static final String CLASS_KEY = ReadMappingSampleReportSummaryIdentifiers.PERCENTAGE_MAPPED_PAIRS;

        @Override
        public String getClassKey() {
            return CLASS_KEY;
        }

        @Override
        public String getNameForReport() {
            return SUMMARY_SECTION_PCT_READS_MAPPED_PAIRS;
        }

        @Override
        public String getNameForWizard() {
            return "% of reads mapped in pairs";
        }

        @Override
        public SampleReportSummaryOperator getDefaultOperator() {
            return SampleReportSummaryOperator.GREATER_EQUALS;
        }

        @Override
        public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
            return evaluatePercentageOfReadsInPairs(input);
        }
    }

    /**
     * Computes the percentage from two cells of the summary table; for example, 800 mapped of
     * 1,000 total gives 80.0. A missing table or a failed cell query makes the evaluation
     * unavailable.
     */
    private static SampleReportSummaryEvaluation evaluatePercentageOfMappedReads(SummaryElementCalculatorInput input) {
        ReportQuerying querying = input.getReportQuerying();
        ReportTableQuerying tableQuerying = querying.tryForTable(ReadMappingReportIdentifiers.SUMMARY);
        if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
            try {
                Long totalReads = tableQuerying.forCell(ReadMappingReportIdentifiers.TOTAL_READS,
                        ReadMappingReportIdentifiers.COUNT).getLong();
                Long mappedReads = tableQuerying.forCell(ReadMappingReportIdentifiers.MAPPED_READS,
                        ReadMappingReportIdentifiers.COUNT).getLong();
                double percentage = mappedReads * 100.0 / totalReads;
                return NumericSummaryEvaluations.evaluateDecimal(input, percentage);
            } catch (ReportQueryingException e) {
                return SampleReportSummaryEvaluation.unavailable();
            }
        } else {
            return SampleReportSummaryEvaluation.unavailable();
        }
    }

    /**
     * Reads the count column of the total-reads row as a long.
     */
    private static SampleReportSummaryEvaluation evaluateNumberOfReads(SummaryElementCalculatorInput input) {
        return NumericSummaryEvaluations.evaluateByLongInTable(input, ReadMappingReportIdentifiers.SUMMARY,
                ReadMappingReportIdentifiers.TOTAL_READS, ReadMappingReportIdentifiers.COUNT);
    }

    /**
     * Reads the average-length column of the total-reads row as a decimal.
     */
    private static SampleReportSummaryEvaluation evaluateAverageLength(SummaryElementCalculatorInput input) {
        return NumericSummaryEvaluations.evaluateByDecimalInTable(input, ReadMappingReportIdentifiers.SUMMARY,
                ReadMappingReportIdentifiers.TOTAL_READS, ReadMappingReportIdentifiers.AVERAGE_LENGTH);
    }

    /**
     * Reads the percentage column of the reads-in-pairs row as a decimal; it is not recomputed
     * from counts.
     */
    private static SampleReportSummaryEvaluation evaluatePercentageOfReadsInPairs(SummaryElementCalculatorInput input) {
        return NumericSummaryEvaluations.evaluateByDecimalInTable(input, ReadMappingReportIdentifiers.SUMMARY,
                ReadMappingReportIdentifiers.READS_IN_PAIRS, ReadMappingReportIdentifiers.READS_PERCENTAGE);
    }
}
