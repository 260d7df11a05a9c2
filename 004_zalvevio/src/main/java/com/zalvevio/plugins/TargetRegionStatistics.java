/*
 * Computes per-region coverage statistics for targeted sequencing by walking each region of a
 * target feature track over the read mapping of the same genome, one contig per work item.
 * calculate builds the output builders and one shared CoverageState. A ParallelExecutor then asks
 * createNextWorkItem for a ContigWorkItem per chromosome. Each item's doWork gathers per-region
 * summaries and annotated features, and its flushResults hands the contig's tracklets, cluster
 * counts and table rows to the shared builders. Afterwards calculate finishes only the outputs
 * whose create flags are set, which alignParametersToChannelUse derives from the connected output
 * channels, and checkParametersAndInput rejects unusable inputs.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clc.util.parallel.ParallelExecutor;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.RandomAccessIntegerGraphTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.algo.trs.TargetRegionsStatisticsColumnNames;
import com.zalvevio.api.genomics.base.gis.parameter.TargetRegionsStatisticsParameters;
import com.zalvevio.plugins.trs.algo.AmpliconSummary;
import com.zalvevio.plugins.trs.algo.ClusterSummary;
import com.zalvevio.plugins.trs.algo.TargetRegionStatisticsCollector;
import com.zalvevio.plugins.trs.algo.TargetRegionsStatisticsCoverageTableBuilder;
import com.zalvevio.plugins.trs.algo.TargetRegionsStatisticsReportCalculator;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * The Amplicon/Target Statistics is an algorithm for QC for Targeted
 * Sequencing. This algorithm is run on a target regions track against the
 * mappings of reads to a reference genome and computes per-region coverage
 * statistics.
 * 
 * 
 */
@NonExclusive(minThreads = 1, maxThreads = 2)
public class TargetRegionStatistics extends Algo implements PermissionController {

    /**
     * Fallback display name that getName passes to getString together with NAME_KEY.
     */
    public static final String QC_NAME = "QC for Targeted Sequencing";
    public static final String NAME_KEY = "target_region_statistics_name";

    /**
     * Track annotation name to store in tracks created by this algorithm, for
     * key TOTAL_MAPPED_BACKGROUND.
     */
    public static final String TOTAL_MAPPED_BACKGROUND_ANNOTATION = "TRACK_TOTAL_MAPPED_BACKGROUND";

    /**
     * Track annotation name to store in tracks created by this algorithm, for
     * key TOTAL_MAPPED_AMPLICON.
     */
    public static final String TOTAL_MAPPED_AMPLICON_ANNOTATION = "TRACK_TOTAL_MAPPED_AMPLICON";

    /**
     * Track annotation name to store in tracks created by this algorithm, for
     * key FILTERED_MAPPED_BACKGROUND.
     */
    public static final String FILTERED_MAPPED_BACKGROUND_ANNOTATION = "TRACK_FILTERED_MAPPED_BACKGROUND";

    /**
     * Track annotation name to store in tracks created by this algorithm, for
     * key FILTERED_MAPPED_AMPLICON.
     */
    public static final String FILTERED_MAPPED_AMPLICON_ANNOTATION = "TRACK_FILTERED_MAPPED_AMPLICON";

    /**
     * If the user desires detailed table statistics then the target positions
     * of the applied targeted track should not exceed this value
     */
    public static final int MAX_TARGET_POSITIONS = Integer.MAX_VALUE;

    public static long serialVersionUID = 3108570236140819955L;

    /**
     * The input channel that provides the read mapping or reads track that
     * will be analyzed.
     */
    public static final ChannelDescription<ReadMappingObject> READ_MAPPING_CHANNEL = ChannelDescription.create("Read Mapping or Reads Track",
            ReadMappingObject.class, "read-mapping-or-reads-track", Multiplicity.ONE);

    /**
     * The track channel that provide the results given as a per-region
     * statistics track.
     */
    public static final ChannelDescription<FeatureTrack> TRACK_CHANNEL = ChannelDescription.create("Per-region Statistics Track",
            FeatureTrack.class, "per-region-statistics-track");

    /**
     * The channel to hold the coverage report
     */
    public static final ChannelDescription<Report> REPORT_CHANNEL = ChannelDescription.create("Coverage Report",
            Report.class, "coverage-report");

    /**
     * Table of per-base coverage
     */
    public static final ChannelDescription<GeneralClcTabular> COVERAGE_TABLE_CHANNEL = ChannelDescription.create("Coverage Table",
            GeneralClcTabular.class, "coverage-table");

    /**
     * Channel for the coverage graph track.
     */
    public static final ChannelDescription<GraphTrack> GRAPH_CHANNEL = ChannelDescription.create("Coverage Graph",
            GraphTrack.class, "coverage-graph");

    /**
     * Creates an instance of the algorithm with the provided ApplicationContext.
     * 
     * @param context
     *        the application context
     */
    public TargetRegionStatistics(ApplicationContext context) {
        // Delegates with a null localizable, so both constructors register exactly the same
        // channels.
        this(context, null);
    }

    /**
     * Creates an instance of the algorithm with the provided ApplicationContext
     * and localizable.
     * 
     * @param context
     *        the application context
     * @param l
     *        localizable
     */
    public TargetRegionStatistics(ApplicationContext context, ClcLocalizable l) {
        super(context, l);
        // Registers one input channel, which takes exactly one read mapping or reads track
        // (Multiplicity.ONE), followed by the four output channels; whether each output is
        // produced is later switched by alignParametersToChannelUse.
        addInputChannel(READ_MAPPING_CHANNEL.createDefaultInputChannel());
        addOutputChannel(TRACK_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(REPORT_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(COVERAGE_TABLE_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(GRAPH_CHANNEL.createDefaultOutputChannel());
    }

    /**
     * Sets each create flag to whether its output channel is in the given set of used channels.
     * For example, leaving the coverage table channel out sets createCoverageTable to false, and
     * calculate then never posts a table. The errors target is not written to.
     */
    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> set, Target<String> errors) {
        TargetRegionsStatisticsParameters trsParams = new TargetRegionsStatisticsParameters(getParameters());
        trsParams.createReport.put(set.contains(REPORT_CHANNEL));
        trsParams.createTrack.put(set.contains(TRACK_CHANNEL));
        trsParams.createCoverageTable.put(set.contains(COVERAGE_TABLE_CHANNEL));
        trsParams.createCoverageGraph.put(set.contains(GRAPH_CHANNEL));

    }

    /**
     * Supplies TargetRegionsStatisticsParameters as the interpreter; elsewhere the class builds
     * the same view from getParameters() at each use.
     */
    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return new TargetRegionsStatisticsParameters(params);
    }

    /**
     * Checks that the target regions track and the read mapping can be used
     * together.
     */
    @Override
    public void checkParametersAndInput(Target<String> errors) {
        // Validation runs in a fixed order: base checks, the target track, the kind of read
        // mapping, genome compatibility and finally the coverage-table size. The first two
        // failures return at once because later steps need the track and the mapping; a genome
        // mismatch is recorded but checking continues.
        super.checkParametersAndInput(errors);

        FeatureTrack targetRegion;
        try {
            // A missing target track arrives as an AlgoException from getTargetRegionsTrack, and
            // its message is copied into the error text.
            targetRegion = getTargetRegionsTrack();
        } catch (AlgoException e) {
            errors.put("Could not get target regions track: " + e.getMessage());
            return;
        }
        // asReadMappingAndGenome below needs a reference-based read mapping, so input that does
        // not define one ends validation here.
        if (!ReadMappingTools.definesReadMapping(getInputObjectsIteratorProvider())) {
            errors.put("Cannot mix reference mappings with de-novo results");
            return;
        }
        ReadMappingTools.ReadMappingAndGenome rg = ReadMappingTools.asReadMappingAndGenome(getInputObjectsIteratorProvider());
        Genome targetGenome = targetRegion.getGenome();
        // Compatibility is tested from the target track's genome against the mapping's genome.
        if (!targetGenome.isCompatible(rg.genome)) {
            errors.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
        }
        TargetRegionsStatisticsParameters params = new TargetRegionsStatisticsParameters(getParameters());
        // The size limit only applies when a per-base coverage table is requested; otherwise the
        // loop is skipped.
        if (params.createCoverageTable.get()) {
            // The sum is a long so that adding many region sizes cannot overflow before the
            // comparison. With the limit at Integer.MAX_VALUE, three regions of 1,000,000,000
            // positions pass after the first and second additions (2,000,000,000) and fail on the
            // third (3,000,000,000).
            long total = 0;
            // Chromosomes come from the target track's genome, and each chromosome's tracklet is
            // read through a cursor over its features.
            for (Chromosome chr : targetGenome.getChromosomes()) {
                TrackCursor c = targetRegion.getTracklet(chr).getCursor();
                while (c.hasNext()) {
                    TrackItem<Feature> featureItem = c.next();
                    Feature f = featureItem.get();
                    total += f.getRegion().getSize();
                    // Checked after every feature, so validation stops at the first feature that
                    // pushes the total over the limit and only one error is reported.
                    if ((total) > MAX_TARGET_POSITIONS) {
                        errors.put("This tool is designed for targeted sequencing data. The total number of targeted positions must not exceed " + MAX_TARGET_POSITIONS + " when the '" + params.createCoverageTable.getShortDescription()
                                + "' option is chosen.");
                        return;
                    }
                }
            }
        }

    }

    /**
     * Retrieving the targetTrack chosen by the user
     * 
     * @return FeatureTrack target track chosen by the user
     * @throws AlgoException
     *         If the targetRegion track could not be retrieved
     */
    FeatureTrack getTargetRegionsTrack() throws AlgoException {
        // A fresh parameter view is read on each call; the track is looked up through the
        // application context and cast to FeatureTrack.
        TargetRegionsStatisticsParameters params = new TargetRegionsStatisticsParameters(getParameters());
        FeatureTrack targetTrack = (FeatureTrack) params.ampliconTrack.getClcObject(getApplicationContext());
        try {
            // A null lookup becomes an AlgoException. The catch passes it through
            // wrapAlgoException, which returns it unchanged, so callers receive that same
            // exception with the message 'No target regions track'.
            if (targetTrack == null) {
                throw new AlgoException("No target regions track");
            }
            return targetTrack;
        } catch (AlgoException e) {
            throw wrapAlgoException(e);
        }
    }

    /**
     * Runs the whole computation: set up builders and shared state, process contigs through a
     * ParallelExecutor, then finish and post the requested outputs. Each builder is registered
     * with the TemporaryObjectManager as soon as it exists. Builders whose results become outputs
     * are deregistered after finish and the others are disposed. The finally block disposes
     * whatever is still registered, on success, exceptions or interruption.
     */
    @Override
    public void calculate(final OutputHandler handler,
            CallableExecutor service) throws AlgoException, InterruptedException {

        TemporaryObjectManager temporaryObjectManager = new TemporaryObjectManager();
        try {
            // A missing target track throws here, before any builder is created or registered.
            FeatureTrack targetRegionsTrack = getTargetRegionsTrack();
            // We retrieve the read mapping and its genome
            ReadMappingTools.ReadMappingAndGenome data = ReadMappingTools.asReadMappingAndGenome(getInputObjectsIteratorProvider());
            ReadMapping readMapping = data.readMapping;
            Genome refGenome = data.genome;
            TargetRegionsStatisticsParameters params = new TargetRegionsStatisticsParameters(getParameters());

            // The report calculator receives the coverage-level boundaries computed by the chosen
            // level set from the custom levels, plus the minimum coverage, the chromosome count
            // and this algorithm. Work items later add per-region and per-contig summaries to it.
            final TargetRegionsStatisticsReportCalculator reportBuilder = new TargetRegionsStatisticsReportCalculator(params.coverageLevels.get().getBoundaries(params.customCoverageLevels.getAll()), params.minCoverage.get(), refGenome.size(), this);
            // The table builder is needed for the table and also whenever a graph is requested. A
            // graph-only run therefore still creates it and, below, still runs on a single thread.
            // It is null only when neither output is wanted.
            GeneralClcTabular.Builder tableBuilder = (params.createCoverageTable.get() || params.createCoverageGraph.get()) ? GeneralClcTabular.createBuilder("Targeted regions coverage", "Targeted regions coverage", TargetRegionsStatisticsCoverageTableBuilder.COLUMN_NAMES) : null;
            if (tableBuilder != null) {
                temporaryObjectManager.registerCleanupable(tableBuilder);
            }
            // graphBuilder stays null unless a graph is requested, and every later use is guarded
            // by the same flag.
            GraphTrackBuilder graphBuilder = null;
            if (params.createCoverageGraph.get()) {
                graphBuilder = FactoryManager.getInstance().getTrackFactory().createGraphTrackBuilder(AlgoOutputNamingTools.createExtraTaggedName(readMapping.getObject().getName(), "coverage graph"), refGenome);
                temporaryObjectManager.registerCleanupable(graphBuilder);
            }
            // Progress is split 98% for the per-contig coverage work, 1% for the report and 1% for
            // the graph; CoverageState divides the 98% share further.
            Activity progressAll = getActivity();
            final Activity progressCoverage = progressAll.getChildActivity(0.98);
            Activity progressReport = progressAll.getChildActivity(0.01);
            Activity progressGraph = progressAll.getChildActivity(0.01);
            // The feature track builder is always created because every work item adds its
            // tracklet to it in flushResults; if no track output is requested it is disposed
            // below.
            final FeatureTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory().createFeatureTrackBuilder(AlgoOutputNamingTools.createExtraTaggedName(readMapping.getObject().getName(), "coverage"), refGenome);
            temporaryObjectManager.registerCleanupable(trackBuilder);
            // Forwards only the first message it receives to the handler and drops the rest, so a
            // warning raised for many regions appears once per run.
            Target<String> messageTarget = new Target<String>() {
                boolean messagePosted = false;

                public void put(String s) {
                    if (!messagePosted) {
                        handler.postMessage(s, TargetRegionStatistics.this);
                        messagePosted = true;
                    }
                }
            };
            // All contigs share this single state object. It holds the inputs, the output builders
            // and the counters that flushResults adds to.
            final CoverageState state = new CoverageState(refGenome, params.minCoverage.get(), messageTarget, createAlignmentFilter(params), readMapping, temporaryObjectManager, targetRegionsTrack, reportBuilder, tableBuilder, params.createCoverageGraph.get(), trackBuilder, graphBuilder, progressCoverage);

            int threads;
            // With an empty genome no work items run, and the code goes straight to finishing the
            // builders with nothing added.
            if (refGenome.size() > 0) {
                // The coverage table builder is fed from a single thread.
                if (tableBuilder != null) {
                    threads = 1;
                } else {
                    // The requested thread count is capped at the number of chromosomes, since
                    // each item covers a whole contig; 8 requested threads on a 3-chromosome
                    // genome run as 3.
                    threads = params.threadCount.get();
                    if (threads > refGenome.size()) {
                        threads = refGenome.size();
                    }
                }
                // The executor is given the chromosome count and builds items on demand. The index
                // handed to each item counts chromosomes in the genome's iteration order, and
                // doWork uses it as the read mapping's contig index, so that order must match the
                // mapping's contig numbering.
                ParallelExecutor executor = new ParallelExecutor(refGenome.size(), progressCoverage) {
                    Iterator<Chromosome> chrIterator = refGenome.iterator();
                    int contigIndex = 0;

                    @Override
                    protected WorkItem createNextWorkItem() {
                        ContigWorkItem item = new ContigWorkItem(state, chrIterator.next(), contigIndex);
                        // Once the last chromosome has been taken, the iterator reference is
                        // dropped.
                        if (!chrIterator.hasNext()) {
                            chrIterator = null;
                        }
                        ++contigIndex;
                        return item;
                    }
                };
                executor.executeInParallel("Trs-", threads);

            }
            progressCoverage.setProgress(1.0); // Signal that it is fully done.

            progressReport.setCurrentActivity("Creating report");
            // Collects every finished result so that, besides the per-channel posts, they are all
            // handed to the handler together at the end.
            List<ClcObject> outputObjects = CreateList.of();
            if (params.createTrack.get()) {
                // The result track takes the target track's track type. After finish the builder
                // is deregistered, so disposeAll in the finally block no longer touches it.
                FeatureTrack track = trackBuilder.finish((FeatureTrackType) targetRegionsTrack.getTrackType());
                temporaryObjectManager.deregisterCleanupable(trackBuilder);
                // History and the four read-count annotations are added inside a no-undo block.
                // The counts are the per-contig cluster summaries summed in flushResults: left
                // summaries feed the TOTAL annotations and right summaries the FILTERED ones.
                track.startNoUndoBlock();
                track.addHistory(createHistoryEntry(track));
                track.addAnnotation(TOTAL_MAPPED_BACKGROUND_ANNOTATION, state.getTotalMappedBackground());
                track.addAnnotation(TOTAL_MAPPED_AMPLICON_ANNOTATION, state.getTotalMappedAmplicon());
                track.addAnnotation(FILTERED_MAPPED_BACKGROUND_ANNOTATION, state.getFilteredMappedBackground());
                track.addAnnotation(FILTERED_MAPPED_AMPLICON_ANNOTATION, state.getFilteredMappedAmplicon());
                track.endNoUndoBlock();
                outputObjects.add(track);
                postToChannel(TRACK_CHANNEL, track);
            } else {
                // Without a track output the builder is disposed at once, even though the work
                // items filled it.
                temporaryObjectManager.disposeCleanupable(trackBuilder);
            }
            if (params.createReport.get()) {
                // These flags come from the shared state. setOverlappingTargets gets the value
                // stored by setHasAmpliconReads, which doWork takes from
                // calculator.hasOverlappingTargets(). setTargetCrossingOrigin gets the value that
                // doWork takes from calculator.hasTargetsCrossingOrigin().
                reportBuilder.setOverlappingTargets(state.hasAmpliconReads());
                reportBuilder.setTargetCrossingOrigin(state.hasBackgroundReads());
                // The report is built without progress reporting; a null result means no report is
                // posted.
                Report report = reportBuilder.createReport(NullActivity.INSTANCE);
                if (report != null) {
                    report.startNoUndoBlock();
                    report.addHistory(createHistoryEntry(report));
                    // Report, table and graph are all named after the first input object, each
                    // with its own tag.
                    report.setName(AlgoOutputNamingTools.createExtraTaggedName(((ClcObject) getInputObjectsIterator().next()).getName(), "coverage report"));
                    report.endNoUndoBlock();
                    outputObjects.add(report);
                    postToChannel(REPORT_CHANNEL, report);
                }
            }
            // The table is finished whenever its builder exists, which includes the graph-only
            // case, but it is posted only when the coverage table was requested. The builder is
            // disposed right after finish.
            if (tableBuilder != null) {
                GeneralClcTabular table = tableBuilder.finish();
                temporaryObjectManager.disposeCleanupable(tableBuilder);
                table.startNoUndoBlock();
                table.addHistory(createHistoryEntry(table));
                table.setName(AlgoOutputNamingTools.createExtraTaggedName(((ClcObject) getInputObjectsIterator().next()).getName(), "coverage table"));
                table.endNoUndoBlock();
                if (params.createCoverageTable.get()) {
                    outputObjects.add(table);
                    postToChannel(COVERAGE_TABLE_CHANNEL, table);
                }
                // The report and graph progress shares are marked complete inside this block.
                progressReport.setProgress(1.0);
                if (params.createCoverageGraph.get()) {
                    progressGraph.setCurrentActivity("Creating graph");
                    // graphBuilder is non-null here because it was created under the same
                    // createCoverageGraph flag.
                    GraphTrack graph = graphBuilder.finish();
                    temporaryObjectManager.deregisterCleanupable(graphBuilder);
                    graph.startNoUndoBlock();
                    graph.addHistory(createHistoryEntry(graph));
                    graph.setName(AlgoOutputNamingTools.createExtraTaggedName(((ClcObject) getInputObjectsIterator().next()).getName(), "coverage graph"));
                    graph.endNoUndoBlock();
                    outputObjects.add(graph);
                    postToChannel(GRAPH_CHANNEL, graph);
                }
                progressGraph.setProgress(1.0);
            }
            // Hands over the whole list after each output has already been posted to its own
            // channel.
            handler.postOutputObjects(outputObjects, this);

        } finally {
            // Disposes every builder, tracklet builder and temporary match list that is still
            // registered, on success and on failure alike.
            temporaryObjectManager.disposeAll();
        }
    }

    /**
     * Creates a Filter&lt;ScatteredLocalAlignment&gt; according to the
     * parameters.
     * 
     * @param params
     *        the parameters
     * @return the filter, Filter.INCLUDE_ALL if there is nothing to filter
     */
    private static Filter<ScatteredLocalAlignment> createAlignmentFilter(TargetRegionsStatisticsParameters params) {
        // Both options are read once into finals that the anonymous filter captures.
        final boolean ignoreNonSpecific = params.ignoreNonSpecificMatches.get();
        final boolean ignoreBrokenPairs = params.ignoreBrokenPairs.get();
        // When neither option is set, the shared INCLUDE_ALL filter is returned through a raw
        // cast, and no per-alignment test is done.
        if (ignoreNonSpecific || ignoreBrokenPairs) {
            return new Filter<ScatteredLocalAlignment>() {
                @Override
                public boolean doesInclude(ScatteredLocalAlignment sla) {
                    // An alignment whose multi-match count is above 1 is excluded, for example a
                    // read placed equally well at 3 locations; a count of 1 passes.
                    if (ignoreNonSpecific && sla.getMultiMatchCount() > 1) {
                        return false;
                    }
                    // An alignment for which PairedEndInfoTools.hasPairedEndAnnotation returns
                    // true is excluded; alignments without that annotation pass this test.
                    if (ignoreBrokenPairs && PairedEndInfoTools.hasPairedEndAnnotation(sla)) {
                        return false;
                    }
                    return true;
                }
            };
        } else {
            return (Filter) Filter.INCLUDE_ALL;
        }
    }

    /**
     * The shared state of the computations. This information is accessed by
     * the work items of all contigs.
     * 
     */
    private static class CoverageState {
        /**
         * genomeLength is the denominator for both progress bars; chromosomeCount only feeds the
         * progress text.
         */
        private final long genomeLength;
        private final int chromosomeCount;
        private final int minCoverage;
        private final Target<String> messageTarget;
        private final Filter<ScatteredLocalAlignment> alignmentFilter;
        private final ReadMapping readMapping;
        private final TemporaryObjectManager temporaryObjects;
        private final FeatureTrack track;
        private final boolean createGraph;

        /**
         * Copies the inputs and splits the coverage progress into 62% for positions, advanced when
         * doWork ends, and 38% for contigs, advanced when flushResults ends.
         */
        public CoverageState(Genome refGenome, int minCoverage, Target<String> messageTarget, Filter<ScatteredLocalAlignment> alignmentFilter, ReadMapping readMapping, TemporaryObjectManager temporaryObjects, FeatureTrack track, TargetRegionsStatisticsReportCalculator reportBuilder, GeneralClcTabular.Builder tableBuilder, boolean createGraph, FeatureTrackBuilder trackBuilder, GraphTrackBuilder graphBuilder, Activity progressCoverage) {
            super();
            this.genomeLength = refGenome.getLength();
            this.chromosomeCount = refGenome.size();
            this.minCoverage = minCoverage;
            this.messageTarget = messageTarget;
            this.alignmentFilter = alignmentFilter;
            this.readMapping = readMapping;
            this.temporaryObjects = temporaryObjects;
            this.track = track;
            this.reportBuilder = reportBuilder;
            this.tableBuilder = tableBuilder;
            this.createGraph = createGraph;
            this.trackBuilder = trackBuilder;
            this.graphBuilder = graphBuilder;
            this.positionActivity = progressCoverage.getChildActivity(0.62);
            this.contigActivity = progressCoverage.getChildActivity(0.38);
        }

        // Global flags about whether the data has amplicon and/or background
        // reads.
        private boolean hasAmpliconReads = false;
        /**
         * Written by each ContigWorkItem.doWork with its own contig's result, so each call
         * replaces the previous value.
         */
        private boolean hasBackgroundReads = false;

        // Overall statistics.
        private long totalMappedBackground = 0;
        /**
         * Read counts summed over contigs in flushResults; each addition adds an int from one
         * contig's cluster summary to a long.
         */
        private long totalMappedAmplicon = 0;
        private long filteredMappedBackground = 0;
        private long filteredMappedAmplicon = 0;

        // The builders for the results.
        private final TargetRegionsStatisticsReportCalculator reportBuilder;
        /**
         * Shared by all work items. reportBuilder receives summaries from both doWork and
         * flushResults, while the table, track and graph builders are only fed in flushResults.
         */
        private final GeneralClcTabular.Builder tableBuilder;
        private final FeatureTrackBuilder trackBuilder;
        private final GraphTrackBuilder graphBuilder;

        public int getMinCoverage() {
            return minCoverage;
        }

        public Target<String> getMessageTarget() {
            return messageTarget;
        }

        public Filter<ScatteredLocalAlignment> getAlignmentFilter() {
            return alignmentFilter;
        }

        public ReadMapping getReadMapping() {
            return readMapping;
        }

        public TemporaryObjectManager getTemporaryObjects() {
            return temporaryObjects;
        }

        public FeatureTrack getTrack() {
            return track;
        }

        public boolean isCreateGraph() {
            return createGraph;
        }

        public void addTotalMappedBackground(int amount) {
            totalMappedBackground += amount;
        }

        public long getTotalMappedBackground() {
            return totalMappedBackground;
        }

        public void addTotalMappedAmplicon(int amount) {
            totalMappedAmplicon += amount;
        }

        public long getTotalMappedAmplicon() {
            return totalMappedAmplicon;
        }

        public void addFilteredMappedBackground(int amount) {
            filteredMappedBackground += amount;
        }

        public long getFilteredMappedBackground() {
            return filteredMappedBackground;
        }

        public void addFilteredMappedAmplicon(int amount) {
            filteredMappedAmplicon += amount;
        }

        public long getFilteredMappedAmplicon() {
            return filteredMappedAmplicon;
        }

        public TargetRegionsStatisticsReportCalculator getReportBuilder() {
            return reportBuilder;
        }

        public GeneralClcTabular.Builder getTableBuilder() {
            return tableBuilder;
        }

        public FeatureTrackBuilder getTrackBuilder() {
            return trackBuilder;
        }

        public GraphTrackBuilder getGraphBuilder() {
            return graphBuilder;
        }

        // Activity for coverage position and contig progress.
        protected Activity positionActivity;
        /**
         * completedPositions grows by a contig's length when its doWork ends, and completedBases
         * when its flushResults ends; both are measured against genomeLength.
         */
        protected long completedPositions = 0;
        protected Activity contigActivity;
        protected int completedContigs = 0;
        protected long completedBases = 0;

        // Minimum time between progress updates, and time of next progress
        // update (System.currentTimeMillis())
        protected static final long REPORT_INTERVAL_MS = 840;
        /**
         * Starting at 0 makes the first reportProgress call update at once.
         */
        protected long nextReportTime = 0;

        /**
         * Called at the end of flushResults; it counts the contig and its length, then may update
         * progress.
         */
        private void recordCompletedContig(ContigWorkItem contigWorkItem) {
            ++completedContigs;
            completedBases += contigWorkItem.chromosome.getLength();
            reportProgress();
        }

        /**
         * Called at the end of doWork with the whole chromosome length, not the targeted length. A
         * 400,000-base contig on a 1,000,000-base genome moves the position bar 40% of its range.
         */
        public void recordCompletedRegion(ContigWorkItem contigWorkItem) {
            completedPositions += contigWorkItem.chromosome.getLength();
            reportProgress();
        }

        public void setHasAmpliconReads(boolean hasAmpliconReads) {
            this.hasAmpliconReads = hasAmpliconReads;
        }

        public boolean hasAmpliconReads() {
            return hasAmpliconReads;
        }

        public void setHasBackgroundReads(boolean hasBackgroundReads) {
            this.hasBackgroundReads = hasBackgroundReads;
        }

        public boolean hasBackgroundReads() {
            return hasBackgroundReads;
        }

        private void reportProgress() {
            // Updates are throttled. After an update nothing is shown for 840 ms, so contigs
            // finishing in that window only bump the counters, and their totals appear at the next
            // update that passes this check.
            if (System.currentTimeMillis() >= nextReportTime) {
                positionActivity.setProgress(completedPositions, genomeLength);
                contigActivity.setProgress(completedBases, genomeLength);
                contigActivity.setCurrentActivity("completed " + completedContigs + " of " + chromosomeCount + " contigs");
                nextReportTime = System.currentTimeMillis() + REPORT_INTERVAL_MS;
            }
        }

    }

    /**
     * Work item to compute coverage on one contig.
     * 
     */
    private static class ContigWorkItem extends WorkItem {
        /**
         * Holds one contig's work. doWork computes summaries and annotated features for one
         * chromosome's target regions, and flushResults moves those results into the shared
         * builders in CoverageState. The fields written in doWork (calculator, coverageTable,
         * graphTrackletBuilder, resultTracklet) are read in flushResults, so flushResults depends
         * on doWork having completed.
         */
        private CoverageState state;
        private Chromosome chromosome;
        private int contigIndex;

        /**
         * Created in doWork over this contig's match list; flushResults later asks it for the
         * contig's cluster summaries.
         */
        private TargetRegionStatisticsCollector calculator;

        /**
         * Null when no shared table builder exists.
         */
        private TargetRegionsStatisticsCoverageTableBuilder coverageTable;

        /**
         * Always created, even without a graph output; flushResults either hands its tracklet over
         * or disposes it.
         */
        private RandomAccessIntegerGraphTrackletBuilder graphTrackletBuilder;

        private FeatureTracklet resultTracklet;

        public ContigWorkItem(CoverageState state, Chromosome chromosome, int contigIndex) {
            super();
            this.state = state;
            this.chromosome = chromosome;
            this.contigIndex = contigIndex;
        }

        /**
         * Computes one contig. If the read mapping has no match list for this contig index, an
         * empty one with the chromosome's length and circularity is built so the collector can
         * still run. That list is registered as temporary and disposed in the finally block, while
         * a match list owned by the read mapping is left alone.
         */
        @Override
        protected void doWork() throws InterruptedException {
            MatchList matchList = null;
            MatchList oldMatchList = null;
            try {
                int length = chromosome.getLength();
                SymbolSource symbolSource = state.getReadMapping().getMainSequence(contigIndex);
                oldMatchList = state.getReadMapping().getMatchList(contigIndex);
                if (oldMatchList == null) {
                    matchList = FactoryManager.getInstance().getSequenceClusterFactory().createMatchListBuilder(length, chromosome.isCircular()).finish(NullActivity.INSTANCE);
                    state.getTemporaryObjects().registerClcObject(matchList);
                } else {
                    matchList = oldMatchList;
                }
                // Target regions and the result tracklet belong to this chromosome; the result
                // tracklet uses the target track's feature types.
                FeatureTracklet targetRegions = state.getTrack().getTracklet(chromosome);

                FeatureTrackletBuilder trackletBuilder = FactoryManager.getInstance().getTrackFactory().createFeatureTrackletBuilder(chromosome, state.getTrack().getFeatureTypes());

                TrackCursor positions = targetRegions.getCursor();
                // The collector reads alignments from the match list and reference symbols from
                // the main sequence, and applies the shared alignment filter.
                calculator = new TargetRegionStatisticsCollector(matchList, symbolSource, state.getAlignmentFilter());
                if (state.getTableBuilder() != null) {
                    // This contig's rows are collected here and handed to the shared table builder
                    // in flushResults.
                    coverageTable = new TargetRegionsStatisticsCoverageTableBuilder(symbolSource.getName(), symbolSource.getSymbolIterator());
                    state.getTemporaryObjects().registerCleanupable(coverageTable);
                }
                graphTrackletBuilder = FactoryManager.getInstance().getTrackFactory().createRandomAccessIntegerGraphTrackletBuilder(chromosome);
                state.getTemporaryObjects().registerCleanupable(graphTrackletBuilder);
                try {
                    while (positions.hasNext()) {
                        // Checked before each region, so a stop or suspend request takes effect
                        // between regions.
                        this.checkStop();
                        TrackItem<?> trackItem = positions.next();
                        // Annotations go onto a copy, so the feature in the target track stays
                        // unchanged.
                        Feature feature = new Feature((Feature) trackItem.get());
                        // Empty regions are skipped entirely: no summary, no table rows and no
                        // feature in the output track.
                        if (feature.getRegion().getSize() > 0) {
                            // Messages raised by the collector go through the shared target, which
                            // lets at most one reach the handler per run.
                            AmpliconSummary coverage = calculator.consumeAmplicon(feature, state.getMessageTarget());

                            try {
                                // The summary goes to the shared report calculator under this
                                // contig's index, and to this contig's own table rows if a table
                                // is being built.
                                state.getReportBuilder().addAmpliconSummary(contigIndex, coverage);
                                if (coverageTable != null) {
                                    coverageTable.addAmpliconSummary(coverage);
                                }
                            } catch (InterruptedException e) {
                                throw asInterruptedException(e);
                            }
                            // Coverage is written to the graph tracklet only when a graph is
                            // requested, although the tracklet builder exists either way.
                            try {
                                if (state.isCreateGraph()) {
                                    addCoverageToGraph(coverage, graphTrackletBuilder);
                                }
                            } catch (InterruptedException e1) {
                                throw asInterruptedException(e1);
                            }
                            feature.addAnnotation(TargetRegionsStatisticsColumnNames.TARGET_REGION_LENGTH.getName(), coverage.getAmpliconLength());
                            // Annotation names for threshold-dependent values end with the minimum
                            // coverage number; with a minimum of 10, the key is the column name
                            // followed by '10'.
                            feature.addAnnotation(TargetRegionsStatisticsColumnNames.TARGET_REGION_LENGTH_COVERAGE.getName() + state.getMinCoverage(), coverage.getAmpliconLengthCovered(state.getMinCoverage()));
                            // The percentage is computed in double arithmetic: 150 of 200
                            // positions at or above the minimum gives 100.0 * 150 / 200 = 75.0.
                            feature.addAnnotation(TargetRegionsStatisticsColumnNames.TARGET_REGION_PERCENTAGE_COVERAGE.getName() + state.getMinCoverage(), (100.0 * coverage.getAmpliconLengthCovered(state.getMinCoverage())) / coverage.getAmpliconLength());
                            feature.addAnnotation(TargetRegionsStatisticsColumnNames.READ_COUNT.getName(), coverage.getNumberOfReads());
                            feature.addAnnotation(TargetRegionsStatisticsColumnNames.BASE_COUNT.getName(), coverage.getNumberOfBases());
                            // The GC ratio is stored as a percentage, so 0.42 becomes 42.0.
                            feature.addAnnotation(TargetRegionsStatisticsColumnNames.GC_PERCENTAGE.getName(), 100.0 * coverage.getGCRatio());
                            feature.addAnnotation(TargetRegionsStatisticsColumnNames.MIN_COVERAGE.getName(), coverage.getMinCoverage());
                            feature.addAnnotation(TargetRegionsStatisticsColumnNames.MAX_COVERAGE.getName(), coverage.getMaxCoverage());
                            feature.addAnnotation(TargetRegionsStatisticsColumnNames.MEAN_COVERAGE.getName(), coverage.getMeanCoverage());
                            feature.addAnnotation(TargetRegionsStatisticsColumnNames.MEDIAN_COVERAGE.getName(), coverage.getMedianCoverage());
                            feature.addAnnotation(TargetRegionsStatisticsColumnNames.ZERO_COVERAGE.getName(), coverage.getAmpliconLengthNotCovered());
                            feature.addAnnotation(TargetRegionsStatisticsColumnNames.MEAN_COVERAGE_EXCLUDING_ZERO.getName(), coverage.getMeanCoverageExludingNoCoverageRegion());
                            feature.addAnnotation(TargetRegionsStatisticsColumnNames.MEDIAN_COVERAGE_EXCLUDING_ZERO.getName(), coverage.getMedianCoverageExcludingNoCoverageRegion());
                            trackletBuilder.add(feature);
                            // The summary is cleaned up only after the annotated feature has been
                            // added to the tracklet builder.
                            coverage.cleanup();
                        }
                    }
                } finally {
                    // The cursor is closed even if checkStop or a collector call throws.
                    positions.close();
                }
                // The finished tracklet stays in this item until flushResults adds it to the
                // shared track builder.
                resultTracklet = trackletBuilder.finish();
                state.setHasAmpliconReads(calculator.hasOverlappingTargets());
                state.setHasBackgroundReads(calculator.hasTargetsCrossingOrigin());
            } finally {
                // Only a match list built above is disposed; a non-null oldMatchList means the
                // list belongs to the read mapping.
                if (oldMatchList == null && matchList != null) {
                    state.getTemporaryObjects().disposeClcObject(matchList);
                }
            }
            // This contig's position progress is recorded only after its work has completed
            // without an exception.
            state.recordCompletedRegion(this);
        }

        /**
         * Sends the coverage of one region to the graph tracklet.
         */
        private static void addCoverageToGraph(AmpliconSummary coverage, RandomAccessIntegerGraphTrackletBuilder graphTrackletBuilder) throws InterruptedException {
            // Walks the coverage and position iterators in lockstep and adds one single-value
            // entry per position. Positions 100, 101 and 102 with coverage 5, 7 and 7 add three
            // entries.
            IntegerIterator covIt = coverage.getMainCoverageIterator();
            IntegerIterator posIt = coverage.getMainPositionIterator();
            int pos, cov;
            while (covIt.hasNext() && posIt.hasNext()) {
                pos = posIt.next();
                cov = covIt.next();
                graphTrackletBuilder.add(pos, new int[] { cov });
            }
            // If either iterator still has values, the two sequences had different lengths, and an
            // IllegalStateException naming the region is thrown.
            if (covIt.hasNext() || posIt.hasNext())
                throw new IllegalStateException(coverage.getAmpliconName() + " has wrong length, in coverage or bases.");
        }

        /**
         * Moves this contig's results into the shared builders and counters, checking for a stop
         * request first.
         */
        @Override
        protected void flushResults() throws InterruptedException {
            this.checkStop();
            // The result tracklet is added even when no track output is requested; calculate
            // disposes that builder afterwards in that case.
            state.getTrackBuilder().add(resultTracklet);
            if (state.isCreateGraph()) {
                // When a graph is wanted, the finished tracklet goes to the graph builder and the
                // tracklet builder is deregistered. Otherwise the builder is disposed now rather
                // than at the end of calculate.
                GraphTracklet graphT = graphTrackletBuilder.finish();
                state.getTemporaryObjects().deregisterCleanupable(graphTrackletBuilder);
                state.getGraphBuilder().add(graphT);
            } else {
                state.getTemporaryObjects().disposeCleanupable(graphTrackletBuilder);
            }

            // The pair holds two summaries for this chromosome. The left one feeds the total
            // counts and the right one the filtered counts, and both go to the report calculator
            // under this contig's index.
            Pair<ClusterSummary, ClusterSummary> stats = calculator.summarizeClusterWithConsumedAmplicons(chromosome.getName());
            state.addTotalMappedBackground(stats.left().getReadsInTotal());
            state.addTotalMappedAmplicon(stats.left().getReadsInAmplicon());
            state.addFilteredMappedBackground(stats.right().getReadsInTotal());
            state.addFilteredMappedAmplicon(stats.right().getReadsInAmplicon());
            state.getReportBuilder().addClusterSummary(contigIndex, stats.left(), stats.right());
            if (coverageTable != null) {
                // This contig's buffered rows are appended row by row to the shared table builder,
                // and then the per-contig builder is disposed.
                coverageTable.flush(state.getTableBuilder()::addRow);
                state.getTemporaryObjects().disposeCleanupable(coverageTable);
            }

            // Contig completion is recorded last, after every result has been handed over.
            state.recordCompletedContig(this);

        }

        /**
         * Returns the given exception unchanged, so that it can be rethrown.
         */
        private static InterruptedException asInterruptedException(InterruptedException handledException) {
            // Used by the catch blocks in doWork, which rethrow the same InterruptedException they
            // caught.
            return handledException;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        // Passes NAME_KEY and QC_NAME to getString to obtain the displayed name.
        return getString(NAME_KEY, QC_NAME);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isSuspendable() {
        return true;
    }

    public final Permissions getDeniedPermissions(final ClcObject object,
            final Object dataKey) {
        // Denies ALIGNMENT_ANY_CHANGE for every object and data key; getReason supplies the text
        // shown for this denial, and the reserved, warn and notify sets below are all empty.
        return Permissions.ALIGNMENT_ANY_CHANGE;
    }

    /** {@inheritDoc} */
    @Override
    public final Permissions getReservedPermissions(final ClcObject object,
            final Object dataKey) {
        return Permissions.NO_PERMISSIONS;
    }

    public final Permissions getWarnPermissions(final ClcObject object,
            final Object dataKey) {
        return Permissions.NO_PERMISSIONS;
    }

    /** {@inheritDoc} */
    @Override
    public final Permissions getNotifyPermissions(final ClcObject object,
            final Object dataKey) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Returns a <code>String</code> describing to the user the exact reason the
     * object cannot be locked with ALIGNMENT_ANY_CHANGE permission.
     */
    public final String getReason() {
        // Built from getName(), so the message follows the displayed name.
        return getName() + " in progress";
    }

    public HistoryEntry createHistoryEntry(ClcObject result) {
        // Every output gets its history entry through this method before it is posted.
        return AlgoHistoryTools.createEnrichedEntry(result, this);
    }

    @Override
    public String getClassKey() {
        return "statistics_target_regions";
    }

    @Override
    public double getVersion() {
        return 2.4;
    }

    /**
     * Returns the given exception unchanged, so that it can be rethrown.
     */
    private static AlgoException wrapAlgoException(AlgoException e) {
        // Used by getTargetRegionsTrack, which rethrows the same AlgoException it caught.
        return e;
    }

}
