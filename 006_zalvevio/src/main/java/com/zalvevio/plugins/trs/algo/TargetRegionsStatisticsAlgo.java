/*
 * Computes per-target coverage statistics for one read mapping against a track of target regions,
 * then builds any requested outputs: an annotated per-target track, a report, a coverage table, a
 * coverage graph and a per-gene coverage track. checkParametersAndInput validates the inputs up
 * front. calculate builds one shared CreateTargetRegionsStatsState and runs one
 * CreateTargetRegionStatsForOneChromosome work item per chromosome through a ParallelExecutor.
 * Each item's doWork computes that chromosome's results into its own fields, and flushResults then
 * merges them into the shared builders, counters and report calculator. GenesCoverages gathers
 * per-gene figures from the same target summaries. The static block registers the report section
 * builder, five sample-summary registrants and a coverage accessor contributor.
 */
package com.zalvevio.plugins.trs.algo;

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
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRow;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportQueryingException;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryEvaluation;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryOperator;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistrant;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistry;
import com.zalvevio.api.clc.report.summary.SummaryElementCalculatorInput;
import com.zalvevio.api.clc.report.summary.support.NumericSummaryEvaluations;
import com.zalvevio.api.clc.report.summary.support.SummaryClassKeys;
import com.zalvevio.api.clc.report.summary.support.SummaryNames;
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.algo.trs.TargetRegionsStatisticsColumnNames;
import com.zalvevio.api.genomics.base.gis.parameter.TargetRegionsStatisticsParameters;
import com.zalvevio.api.genomics.base.workflow.branch.coverage.CoverageAccessor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.iterators.PeekingIterator;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.impl.factory.primitive.IntLists;

/**
 * Allows this algorithm to use between one and three threads; calculate separately caps its worker
 * count at the number of chromosomes.
 */
@NonExclusive(minThreads = 1, maxThreads = 3)
public class TargetRegionsStatisticsAlgo extends Algo implements PermissionController {

	/**
	 * Fallback display name used by getName when no localized string exists under NAME_KEY, and
	 * the source of NAME_FOR_COMBINE_REPORT.
	 */
	public final static String NAME = "QC for Targeted Sequencing";

	/**
	 * Sentence-case form of NAME, returned as the report type name by every sample-summary
	 * registrant below.
	 */
	public final static String NAME_FOR_COMBINE_REPORT = SectionBuilderUtils
			.toSentenceCase(TargetRegionsStatisticsAlgo.NAME);

	/**
	 * Resource key that getName passes to getString, with NAME as the default.
	 */
	public final static String NAME_KEY = "target_region_statistics_name";
	/**
	 * Returned by getClassKey, and the prefix from which each summary registrant derives its own
	 * class key.
	 */
	public final static String ID = "statistics_target_regions";

	/**
	 * Annotation keys on the result track. The TOTAL values are the sums of each chromosome's
	 * unfiltered cluster summary (cs.left), and the FILTERED values are the sums of the
	 * match-filtered summary (cs.right).
	 */
	public final static String TRACK_TOTAL_MAPPED_BACKGROUND = "TRACK_TOTAL_MAPPED_BACKGROUND";
	public final static String TRACK_TOTAL_MAPPED_AMPLICON = "TRACK_TOTAL_MAPPED_AMPLICON";
	public final static String TRACK_FILTERED_MAPPED_BACKGROUND = "TRACK_FILTERED_MAPPED_BACKGROUND";
	public final static String TRACK_FILTERED_MAPPED_AMPLICON = "TRACK_FILTERED_MAPPED_AMPLICON";

	/**
	 * The maximum number of target positions, if a coverage table is to be
	 * created.
	 */
	public final static int MAXIMUM_TARGET_POSITIONS = Integer.MAX_VALUE;

	/**
	 * Returned by getVersion.
	 */
	private static final double VERSION = 2.8;
	public static long algoVersionUID = -6405521213442969432L;

	/**
	 * The single input: exactly one read mapping or reads track, which ReadMappingTools turns into
	 * a read mapping plus genome.
	 */
	public final static ChannelDescription<ReadMappingObject> MAPPING_INPUT = ChannelDescription
			.create("Read Mapping or Reads Track", ReadMappingObject.class, "read-mapping-or-reads-track",
					Multiplicity.ONE);

	/**
	 * Output channels. alignParametersToChannelUse turns whether each one is connected into the
	 * matching create flag, and calculate then builds only the outputs whose flag is set.
	 */
	public final static ChannelDescription<FeatureTrack> TRACK_OUTPUT = ChannelDescription
			.create("Per-region Statistics Track", FeatureTrack.class, "per-region-statistics-track");

	public final static ChannelDescription<Report> REPORT_OUTPUT = ChannelDescription.create("Coverage Report",
			Report.class, "coverage-report");

	public final static ChannelDescription<GeneralClcTabular> COVERAGE_OUTPUT = ChannelDescription
			.create("Coverage Table", GeneralClcTabular.class, "coverage-table");

	public final static ChannelDescription<GraphTrack> COVERAGE_GRAPH_OUTPUT = ChannelDescription
			.create("Coverage Graph", GraphTrack.class, "coverage-graph");

	public final static ChannelDescription<FeatureTrack> GENE_COVERAGE_TRACK_OUTPUT = ChannelDescription
			.create("Gene Coverage Track", FeatureTrack.class, "gene-coverage-track");

	static {
		// Runs once when the class loads, so the report section builder, the summary registrants
		// and the coverage accessor are registered before any instance runs.
		SectionBuilderRegistry.registerSectionBuilder(QCTargetedSectionBuilder::new,
				TargetRegionStatisticsReportIdentifiers.REPORT);
		SampleReportSummaryRegistry registry = SampleReportSummaryRegistry.getInstance();
		registry.register(AverageCoverageSampleReportSummaryRegistrant.AVERAGE_COVERAGE);
		registry.register(MedianCoverageSampleReportSummaryRegistrant.MEDIAN_COVERAGE);
		registry.register(CoverageAboveThresholdSampleReportSummaryRegistrant.TARGET_REGION_COVERAGE);
		registry.register(PositionsAboveThresholdSampleReportSummaryRegistrant.POSITIONS_ABOVE_THRESHOLD);
		registry.register(MappedInTargetRegionSampleReportSummaryRegistrant.MAPPED_IN_TARGET_REGION);
		CoverageAccessor.register(new TargetRegionsStatisticsCoverageAccessorContributor());
	}

	/**
	 * Registers the single input channel and all five output channels, so that each output can be
	 * connected and reported back in alignParametersToChannelUse.
	 */
	public TargetRegionsStatisticsAlgo(ApplicationContext app, ClcLocalizable parent) {
		super(app, parent);

		addInputChannel(MAPPING_INPUT.createDefaultInputChannel());
		addOutputChannel(TRACK_OUTPUT.createDefaultOutputChannel());
		addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
		addOutputChannel(COVERAGE_OUTPUT.createDefaultOutputChannel());
		addOutputChannel(COVERAGE_GRAPH_OUTPUT.createDefaultOutputChannel());
		addOutputChannel(GENE_COVERAGE_TRACK_OUTPUT.createDefaultOutputChannel());
	}

	public TargetRegionsStatisticsAlgo(ApplicationContext app) {
		this(app, null);
	}

	/**
	 * Writes each create* parameter as true exactly when its output channel is in use. For
	 * example, a workflow that uses only REPORT_OUTPUT gets createReport true and the other four
	 * flags false. alignmentProblems is not written to.
	 */
	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels,
			Target<String> alignmentProblems) {
		TargetRegionsStatisticsParameters p = new TargetRegionsStatisticsParameters(getParameters());
		p.createReport.put(usedChannels.contains(REPORT_OUTPUT));
		p.createTrack.put(usedChannels.contains(TRACK_OUTPUT));
		p.createCoverageTable.put(usedChannels.contains(COVERAGE_OUTPUT));
		p.createCoverageGraph.put(usedChannels.contains(COVERAGE_GRAPH_OUTPUT));
		p.createGeneCoverageTrack.put(usedChannels.contains(GENE_COVERAGE_TRACK_OUTPUT));
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return new TargetRegionsStatisticsParameters(parameters);
	}

	/**
	 * Stops at the first fatal problem: a missing target track, or an input that does not define a
	 * reference read mapping. Later checks only add problems and keep going, except for the target
	 * length limit, which returns at once.
	 */
	@Override
	public void checkParametersAndInput(Target<String> problems) {
		super.checkParametersAndInput(problems);

		FeatureTrack ampliconTrack = null;
		try {
			ampliconTrack = getAmpliconTrack();
		} catch (AlgoException e) {
			problems.put("Could not get target regions track: " + e.getMessage());
			return;
		}

		if (!ReadMappingTools.definesReadMapping(getInputObjectsIteratorProvider())) {
			problems.put("Cannot mix reference mappings with de-novo results");
			return;
		}
		ReadMappingTools.ReadMappingAndGenome rmg = ReadMappingTools
				.asReadMappingAndGenome(getInputObjectsIteratorProvider());

		// The target track's genome is the reference for the compatibility checks on both the
		// mapping genome and the genes track.
		Genome ampliconGenome = ampliconTrack.getGenome();
		if (!ampliconGenome.isCompatible(rmg.genome))
			problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);

		TargetRegionsStatisticsParameters p = new TargetRegionsStatisticsParameters(getParameters());
		if (p.createCoverageTable.get()) {
			// Sums the sizes of all targets across chromosomes in a long, so the total cannot
			// overflow before it is compared with the int limit. For example, two targets of 1.5
			// billion bases give 3 billion, which exceeds Integer.MAX_VALUE, so one problem is
			// added and the method returns.
			long totalLength = 0;
			for (Chromosome c : ampliconGenome.getChromosomes()) {
				FeatureTracklet ft = ampliconTrack.getTracklet(c);
				TrackCursor<Feature> cursor = ft.getCursor();
				while (cursor.hasNext()) {
					Feature f = cursor.next().get();
					totalLength += f.getRegion().getSize();
					if (totalLength > MAXIMUM_TARGET_POSITIONS) {
						problems.put("This tool is designed for targeted sequencing data. "
								+ "The total number of targeted positions must not exceed " + MAXIMUM_TARGET_POSITIONS
								+ " when the '" + p.createCoverageTable.getShortDescription() + "' option is chosen.");
						return;
					}
				}
			}
		}

		// The genes track is optional unless the gene coverage track is requested. When it is
		// given, its genome must still be compatible with the target genome.
		FeatureTrack genesTrack = p.genesTrack.getClcObject(getApplicationContext());
		if (genesTrack == null && p.createGeneCoverageTrack.get()) {
			problems.put("Genes track must be defined when creating gene coverage track");
		}
		if (genesTrack != null && !genesTrack.getGenome().isCompatible(ampliconGenome))
			problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
	}

	/**
	 * Reads the target regions track from the parameters and throws instead of returning null.
	 * checkParametersAndInput turns that exception into a problem message, while calculate lets it
	 * propagate.
	 */
	FeatureTrack getAmpliconTrack() throws AlgoException {
		FeatureTrack track = new TargetRegionsStatisticsParameters(getParameters())
				.ampliconTrack.getClcObject(getApplicationContext());
		if (track == null)
			throw new AlgoException("No target regions track");
		return track;
	}

	@Override
	public void calculate(OutputHandler handler, CallableExecutor exec) throws AlgoException, InterruptedException {
		// Owns every temporary builder and object created during the run. The finally block
		// disposes whatever is still registered, so anything handed out as output must be
		// deregistered first.
		final TemporaryObjectManager objectManager = new TemporaryObjectManager();
		try {
			FeatureTrack ampliconTrack = getAmpliconTrack();
			ReadMappingTools.ReadMappingAndGenome rmg = ReadMappingTools
					.asReadMappingAndGenome(getInputObjectsIteratorProvider());
			ReadMapping readMapping = rmg.readMapping;
			Genome genome = rmg.genome;

			TargetRegionsStatisticsParameters p = new TargetRegionsStatisticsParameters(getParameters());
			// The report calculator and GenesCoverages both receive the coverage boundaries from
			// the preset coverage levels combined with the custom levels, along with the minimum
			// coverage and the number of chromosomes.
			final TargetRegionsStatisticsReportCalculator rc = new TargetRegionsStatisticsReportCalculator(
					p.coverageLevels.get().getBoundaries(p.customCoverageLevels.getAll()), p.minCoverage.get(),
					genome.size(), this);
			// Stays null unless a coverage table is requested. Work items test
			// state.getCoverageTable() for null to decide whether to build per-chromosome tables.
			final GeneralClcTabular.Builder coverageTable;
			if (p.createCoverageTable.get()) {
				coverageTable = GeneralClcTabular.createBuilder("Targeted regions coverage", "Targeted regions coverage",
						TargetRegionsStatisticsCoverageTableBuilder.COLUMN_NAMES);
				objectManager.registerCleanupable(coverageTable);
			} else {
				coverageTable = null;
			}

			// Stays null unless a coverage graph is requested. Work items and flushResults use
			// state.mustCreateCoverageGraph() rather than a null check, so the two must agree.
			GraphTrackBuilder graphBuilder = null;
			if (p.createCoverageGraph.get()) {
				graphBuilder = FactoryManager.getInstance().getTrackFactory().createGraphTrackBuilder(
						AlgoOutputNamingTools.createExtraTaggedName(readMapping.getObject().getName(), "coverage graph"),
						genome);
				objectManager.registerCleanupable(graphBuilder);
			}

			final Activity activity = getActivity();
			// Divides progress as 98% for per-chromosome work and 1% each for the report and the
			// graph. The 98% is split again inside the state into computing and flushing.
			Activity ampliconActivity = activity.getChildActivity(0.98);
			Activity reportActivity = activity.getChildActivity(0.01);
			Activity graphActivity = activity.getChildActivity(0.01);

			final FeatureTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory()
					.createFeatureTrackBuilder(
							AlgoOutputNamingTools.createExtraTaggedName(readMapping.getObject().getName(), "coverage"),
							genome);
			objectManager.registerCleanupable(trackBuilder);

			GenesCoverages genesCoverages = new GenesCoverages(genome, p.genesTrack.getClcObject(getApplicationContext()),
					p.coverageLevels.get()
							.getBoundaries(p.customCoverageLevels.getAll()));

			// Posts only the first warning handed to it as a status message. Every later put is
			// dropped, so a warning repeated across many targets shows up once.
			Target<String> warningTarget = new Target<>() {
				boolean warningShown = false;

				@Override
				public void put(String t) {
					if (!warningShown) {
						handler.postStatus(t, TargetRegionsStatisticsAlgo.this);
						warningShown = true;
					}
				}
			};

			// One state object shared by all work items. It holds the inputs, the shared builders
			// and the counters and flags that the items merge their results into.
			final CreateTargetRegionsStatsState state = new CreateTargetRegionsStatsState(genome, p.minCoverage.get(),
					warningTarget, getMatchFilter(p), readMapping, objectManager, ampliconTrack, rc, coverageTable,
					p.createCoverageGraph.get(), trackBuilder, graphBuilder, genesCoverages, ampliconActivity);

			// An empty genome skips the parallel phase entirely, and the outputs are then finished
			// from empty builders.
			if (genome.size() > 0) {
				int threadCount = p.threadCount.get();
				// No more threads than chromosomes. For example, 8 requested threads on a
				// 3-chromosome genome run with 3.
				if (threadCount > genome.size()) {
					threadCount = genome.size();
				}
				// Creates genome.size() work items, one per chromosome in genome iteration order.
				// Each item gets the running index, which doWork uses to fetch that chromosome's
				// main sequence and match list from the read mapping, so the index must follow the
				// same order as the iterator.
				ParallelExecutor executor = new ParallelExecutor(genome.size(), ampliconActivity) {
					Iterator<Chromosome> chromosomeIterator = genome.iterator();
					int chromosomeIndex = 0;

					@Override
					protected WorkItem createNextWorkItem() {
						WorkItem result = new CreateTargetRegionStatsForOneChromosome(state, chromosomeIterator.next(),
								chromosomeIndex);
						if (!chromosomeIterator.hasNext()) {
							chromosomeIterator = null;
						}
						chromosomeIndex++;
						return result;
					}
				};

				executor.executeInParallel("Trs-", threadCount);
			}

			// Read only after executeInParallel returns, when every work item has OR-ed its flag
			// into the state.
			if (state.hasOverlappingTargets()) {
				handler.postStatus("There are overlapping targets in the target region track. "
						+ "A read/base may contribute to the coverage of multiple targets.", this);
			}

			ampliconActivity.setProgress(1.0);

			reportActivity.setCurrentActivity("Creating report");
			List<ClcObject> output = CreateList.of();
			// finish takes the target track's type so the result track matches its input.
			// Deregistering keeps the finished track from being disposed in the finally block.
			// When no track is wanted, the builder is disposed immediately instead.
			if (p.createTrack.get()) {
				FeatureTrack resultTrack = trackBuilder.finish((FeatureTrackType) ampliconTrack.getTrackType());
				objectManager.deregisterCleanupable(trackBuilder);
				resultTrack.startNoUndoBlock();
				resultTrack.addHistory(getHistoryEntry(resultTrack));

				// These totals are complete here because every flushResults call has already added
				// its chromosome's counts.
				resultTrack.addAnnotation(TRACK_TOTAL_MAPPED_BACKGROUND, state.getTotalReadsInBackground());
				resultTrack.addAnnotation(TRACK_TOTAL_MAPPED_AMPLICON, state.getTotalReadsInAmplicon());
				resultTrack.addAnnotation(TRACK_FILTERED_MAPPED_BACKGROUND, state.getFilteredReadsInBackground());
				resultTrack.addAnnotation(TRACK_FILTERED_MAPPED_AMPLICON, state.getFilteredReadsInAmplicon());

				resultTrack.endNoUndoBlock();
				output.add(resultTrack);
				postToChannel(TRACK_OUTPUT, resultTrack);
			} else {
				objectManager.disposeCleanupable(trackBuilder);
			}
			// The overlap, origin-crossing and gene-section inputs must be set before createReport
			// reads them. A null report is skipped rather than posted.
			if (p.createReport.get()) {
				rc.setOverlappingTargets(state.hasOverlappingTargets());
				rc.setTargetCrossingOrigin(state.hasTargetCrossingOrigin());
				rc.setGeneCoverageSection(genesCoverages.getReportSection());
				final Report report = rc.createReport(NullActivity.INSTANCE);
				if (report != null) {
					report.startNoUndoBlock();
					report.addHistory(getHistoryEntry(report));
					// Names the output after the first input object, with a tag for the output
					// kind. The table and graph below are named the same way.
					report.setName(AlgoOutputNamingTools
							.createExtraTaggedName(getInputObjectsIterator().next().getName(),
									"coverage report"));
					report.endNoUndoBlock();
					output.add(report);
					postToChannel(REPORT_OUTPUT, report);
				}
			}

			// Finishes the table from the rows that every chromosome's flushResults added, then
			// disposes the builder, which is no longer needed once the table exists.
			if (coverageTable != null) {
				GeneralClcTabular table = coverageTable.finish();
				objectManager.disposeCleanupable(coverageTable);
				table.startNoUndoBlock();
				table.addHistory(getHistoryEntry(table));
				table.setName(AlgoOutputNamingTools
						.createExtraTaggedName(getInputObjectsIterator().next().getName(),
								"coverage table"));
				table.endNoUndoBlock();
				if (p.createCoverageTable.get()) {
					output.add(table);
					postToChannel(COVERAGE_OUTPUT, table);
				} else {
					// This will release resources
					table.increaseUsage();
					table.decreaseUsage();
				}
				reportActivity.setProgress(1.0);
			}

			// graphBuilder is non-null on this path because it was created under the same flag.
			// Deregistering it stops the finally block from disposing it after finish.
			if (p.createCoverageGraph.get()) {
				graphActivity.setCurrentActivity("Creating graph");
				GraphTrack graph = graphBuilder.finish();
				objectManager.deregisterCleanupable(graphBuilder);
				graph.startNoUndoBlock();
				graph.addHistory(getHistoryEntry(graph));
				graph.setName(AlgoOutputNamingTools
						.createExtraTaggedName(getInputObjectsIterator().next().getName(),
								"coverage graph"));
				graph.endNoUndoBlock();
				output.add(graph);
				postToChannel(COVERAGE_GRAPH_OUTPUT, graph);
				graphActivity.setProgress(1.0);
			}

			// Valid only after all chromosomes have called finish on their gene builders, which
			// holds once the executor has returned. The object is passed to post together with the
			// handler, not through postToChannel.
			if (p.createGeneCoverageTrack.get()) {
				FeatureTrack geneCoverageTrack = genesCoverages.getGenesCoveragesTrack();
				geneCoverageTrack.startNoUndoBlock();
				geneCoverageTrack.addHistory(getHistoryEntry(geneCoverageTrack));
				geneCoverageTrack.endNoUndoBlock();
				post(GENE_COVERAGE_TRACK_OUTPUT, handler, geneCoverageTrack);
			}

			// Hands every collected output to the handler in one call, after each has been posted
			// to its own channel. The gene coverage track is not in this list.
			handler.postOutputObjects(output, this);

		} finally {
			objectManager.disposeAll();
		}
	}

	/**
	 * Reads the two ignore flags from the parameters and delegates to the public overload.
	 */
	private static Filter<ScatteredLocalAlignment> getMatchFilter(TargetRegionsStatisticsParameters p) {
		boolean ignoreNonSpecific = p.ignoreNonSpecificMatches.get();
		boolean ignoreBroken = p.ignoreBrokenPairs.get();
		return getMatchFilter(ignoreNonSpecific, ignoreBroken);
	}

	/**
	 * Returns INCLUDE_ALL when neither flag is set. Otherwise the filter rejects a match whose
	 * multi-match count is above 1 when non-specific matches are ignored, and rejects any match
	 * with a paired-end annotation when broken pairs are ignored. For example, a match with count
	 * 2 is dropped only under the first rule.
	 */
	public static Filter<ScatteredLocalAlignment> getMatchFilter(boolean ignoreNonSpecific, boolean ignoreBroken) {
		if (!(ignoreNonSpecific || ignoreBroken)) {
			return (Filter) Filter.INCLUDE_ALL;
		}

		return new Filter<> () {
			@Override
			public boolean doesInclude(ScatteredLocalAlignment match) {
				if (ignoreNonSpecific && (match.getMultiMatchCount() > 1)) {
					return false;
				}
				if (ignoreBroken && PairedEndInfoTools.hasPairedEndAnnotation(match)) {
					return false;
				}
				return true;
			}
		};
	}

	/**
	 * Shared by all chromosome work items. The read-only inputs are set in the constructor, while
	 * the counters, flags and progress fields accumulate results as items complete.
	 */
	private static class CreateTargetRegionsStatsState {
		private final long genomeLength;
		private final int genomeSize;
		private final int minCoverage;
		private final Target<String> warningTarget;
		private final Filter<ScatteredLocalAlignment> matchFilter;
		private final ReadMapping readMapping;
		private final TemporaryObjectManager objectManager;
		private final FeatureTrack ampliconTrack;
		private final boolean createCoverageGraph;

		public CreateTargetRegionsStatsState(Genome theGenome, int minCoverage, Target<String> warningTarget,
											 Filter<ScatteredLocalAlignment> matchFilter, ReadMapping readMapping, TemporaryObjectManager objectManager,
											 FeatureTrack ampliconTrack, TargetRegionsStatisticsReportCalculator rc,
											 GeneralClcTabular.Builder coverageTable, boolean createCoverageGraph, FeatureTrackBuilder trackBuilder, GraphTrackBuilder graphBuilder,
											 GenesCoverages genesCoverages, Activity ampliconActivity) {
			// The total genome length is the denominator for both progress bars, and the
			// chromosome count appears in the "completed n of m contigs" text.
			this.genomeLength = theGenome.getLength();
			this.genomeSize = theGenome.size();
			this.minCoverage = minCoverage;
			this.warningTarget = warningTarget;
			this.matchFilter = matchFilter;
			this.readMapping = readMapping;
			this.objectManager = objectManager;
			this.ampliconTrack = ampliconTrack;
			this.rc = rc;
			this.coverageTable = coverageTable;
			this.createCoverageGraph = createCoverageGraph;
			this.trackBuilder = trackBuilder;
			this.graphBuilder = graphBuilder;
			this.genesCoverages = genesCoverages;

			// Splits the per-chromosome activity into 62% for computing statistics, driven by
			// workDone, and 38% for flushing, driven by resultsFlushed.
			this.featureActivity = ampliconActivity.getChildActivity(0.62);
			this.flushActivity = ampliconActivity.getChildActivity(0.38);
		}
		
		public int getMinCoverage() {
			return minCoverage;
		}

		public Target<String> getWarningTarget() {
			return warningTarget;
		}

		public Filter<ScatteredLocalAlignment> getMatchFilter() {
			return matchFilter;
		}

		public ReadMapping getReadMapping() {
			return readMapping;
		}

		public TemporaryObjectManager getObjectManager() {
			return objectManager;
		}

		public FeatureTrack getAmpliconTrack() {
			return ampliconTrack;
		}

		public boolean mustCreateCoverageGraph() {
			return createCoverageGraph;
		}

		/**
		 * Accumulated across chromosomes in flushResults. The two flags are only ever OR-ed, so
		 * once true they stay true.
		 */
		private boolean overlappingTargets = false;
		private boolean targetCrossingOrigin = false;
		private long totalReadsInBackground = 0;
		private long totalReadsInAmplicon = 0;
		private long filteredReadsInBackground = 0;
		private long filteredReadsInAmplicon = 0;

		/**
		 * Each call adds one chromosome's int count into a long total, so the sum over many
		 * chromosomes can exceed the int range.
		 */
		public void addReadsInBackground(int readsInBackground) {
			this.totalReadsInBackground += readsInBackground;
		}
		public long getTotalReadsInBackground() {
			return totalReadsInBackground;
		}

		public void addReadsInAmplicon(int readsInAmplicon) {
			this.totalReadsInAmplicon += readsInAmplicon;
		}
		public long getTotalReadsInAmplicon() {
			return totalReadsInAmplicon;
		}

		public void addFilteredReadsInBackground(int newFilteredReadsInBackground) {
			this.filteredReadsInBackground += newFilteredReadsInBackground;
		}
		public long getFilteredReadsInBackground() {
			return filteredReadsInBackground;
		}

		public void addFilteredReadsInAmplicon(int newFilteredReadsInAmplicon) {
			this.filteredReadsInAmplicon += newFilteredReadsInAmplicon;
		}
		public long getFilteredReadsInAmplicon() {
			return filteredReadsInAmplicon;
		}

		private final TargetRegionsStatisticsReportCalculator rc;
		private final GeneralClcTabular.Builder coverageTable;
		private final FeatureTrackBuilder trackBuilder;
		private final GraphTrackBuilder graphBuilder;
		private final GenesCoverages genesCoverages;

		public TargetRegionsStatisticsReportCalculator getRc() {
			return rc;
		}

		public GeneralClcTabular.Builder getCoverageTable() {
			return coverageTable;
		}

		public FeatureTrackBuilder getTrackBuilder() {
			return trackBuilder;
		}

		public GraphTrackBuilder getGraphBuilder() {
			return graphBuilder;
		}

		public GenesCoverages getGenesCoverages() {
			return genesCoverages;
		}


		/**
		 * Sum of the lengths of chromosomes whose doWork has finished. It is the numerator of
		 * featureActivity.
		 */
		protected Activity featureActivity;
		protected long workDone = 0;
		/**
		 * Called at the end of a successful doWork. It adds the chromosome's length and may
		 * refresh the progress display.
		 */
		public void reportWorkDone(CreateTargetRegionStatsForOneChromosome workObject) {
			workDone += workObject.chr.getLength();
			updateProgress();
		}

		/**
		 * OR-accumulates under the state's lock, so one chromosome with overlapping targets makes
		 * the whole run report them.
		 */
		public synchronized void updateOverlappingTargets(boolean b) {
			overlappingTargets = overlappingTargets || b;
		}
		public synchronized boolean hasOverlappingTargets() {
			return overlappingTargets;
		}

		public synchronized void updateTargetCrossingOrigin(boolean b) {
			targetCrossingOrigin = targetCrossingOrigin || b;
		}
		public synchronized boolean hasTargetCrossingOrigin() {
			return targetCrossingOrigin;
		}

		protected Activity flushActivity;
		protected int chromosomesFlushed = 0;
		protected long resultsFlushed = 0;

		/**
		 * Called at the end of flushResults. It counts the chromosome for the contig text and adds
		 * its length to the flush progress.
		 */
		private void reportFlushDone(CreateTargetRegionStatsForOneChromosome workObject) {
			chromosomesFlushed++;
			resultsFlushed += workObject.chr.getLength();
			updateProgress();
		}

		/**
		 * Minimum wait between progress refreshes, so frequent calls from work items do not flood
		 * the activity.
		 */
		protected final static long MS_BETWEEN_PROGRESS_UPDATES = 840;
		protected long nextProgressUpdateAt = 0;

		/**
		 * Refreshes both bars and the contig text only when the next allowed time has passed, then
		 * sets the next time 840 ms ahead. For example, a call at t=1000 ms updates and blocks
		 * updates until 1840 ms, and calls before then change nothing on screen.
		 */
		private void updateProgress() {
			if (System.currentTimeMillis() >= nextProgressUpdateAt) {
				featureActivity.setProgress(workDone, genomeLength);
				flushActivity.setProgress(resultsFlushed, genomeLength);
				flushActivity.setCurrentActivity(
						"completed " + chromosomesFlushed + " of " + genomeSize + " contigs");
				nextProgressUpdateAt = System.currentTimeMillis() + MS_BETWEEN_PROGRESS_UPDATES;
			}
		}
	}

	/**
	 * Work for one chromosome. doWork computes the annotated tracklet, graph tracklet, cluster
	 * summaries and coverage rows into the fields below, and flushResults later moves them into
	 * the shared builders and counters.
	 */
	private static class CreateTargetRegionStatsForOneChromosome extends WorkItem {

		private CreateTargetRegionsStatsState state;
		private Chromosome chr;
		private int chromosomeIndex;

		/**
		 * left is the unfiltered cluster summary and right is the filtered one; flushResults adds
		 * them to the total and filtered counters respectively.
		 */
		private Pair<ClusterSummary, ClusterSummary> cs;
		private GraphTracklet graphTracklet;
		private FeatureTracklet theTracklet;
		private TargetRegionsStatisticsCoverageTableBuilder coverageTable;
		private GenesCoverages.GenesCoveragesChromosome genesCoverageChromosomeBuilder;

		public CreateTargetRegionStatsForOneChromosome(CreateTargetRegionsStatsState state, Chromosome chr,
													   int chromosomeIndex) {
			super();
			this.state = state;
			this.chr = chr;
			this.chromosomeIndex = chromosomeIndex;
		}

		/**
		 * Walks every target on this chromosome once. For each one it computes an AmpliconSummary
		 * and feeds it to the report calculator, the coverage table, the graph, the feature
		 * annotations and the gene coverage builder. It then finishes the tracklets and the
		 * cluster summary.
		 */
		@Override
		protected void doWork() throws InterruptedException {
			MatchList matchList = null;
			MatchList matchListFromReadMapping = null;
			try {
				int chromosomeLength = chr.getLength();
				SymbolSource mainSequence = state.getReadMapping().getMainSequence(chromosomeIndex);
				matchListFromReadMapping = state.getReadMapping().getMatchList(chromosomeIndex);
				// A chromosome with no match list gets an empty one of the right length and
				// circularity, so the collector still produces zero-coverage summaries. This list
				// is registered for disposal and freed in the outer finally.
				if (matchListFromReadMapping == null) {
					MatchListBuilder mlb = FactoryManager.getInstance().getSequenceClusterFactory()
							.createMatchListBuilder(chromosomeLength, chr.isCircular());
					matchList = mlb.finish(NullActivity.INSTANCE);
					state.getObjectManager().registerClcObject(matchList);
				} else {
					matchList = matchListFromReadMapping;
				}
				FeatureTracklet ampliconTracklet = state.getAmpliconTrack().getTracklet(chr);
				// Builds the output tracklet with the same feature types as the target track. It
				// stays registered for cleanup until it is finished.
				FeatureTrackletBuilder trackletBuilder = FactoryManager.getInstance().getTrackFactory()
						.createFeatureTrackletBuilder(chr, state.getAmpliconTrack().getFeatureTypes());
				state.getObjectManager().registerCleanupable(trackletBuilder);
				TrackCursor<Feature> cursor = ampliconTracklet.getCursor();
				TargetRegionStatisticsCollector stats = new TargetRegionStatisticsCollector(matchList, mainSequence,
						state.getMatchFilter());

				RandomAccessIntegerGraphTrackletBuilder graphTrackletBuilder = FactoryManager.getInstance()
						.getTrackFactory().createRandomAccessIntegerGraphTrackletBuilder(chr);
				state.getObjectManager().registerCleanupable(graphTrackletBuilder);

				// Builds a per-chromosome table only when the shared table exists. It is seeded
				// with the main sequence name and symbols, and its rows are flushed into the
				// shared builder in flushResults.
				if (state.getCoverageTable() != null) {
					coverageTable = new TargetRegionsStatisticsCoverageTableBuilder(mainSequence.getName(),
							mainSequence.getSymbolIterator());
					state.getObjectManager().registerCleanupable(coverageTable);
				}

				// Always created. When no genes track is given, the returned builder's methods
				// return immediately.
				genesCoverageChromosomeBuilder = state.getGenesCoverages().buildChromosome(chr);
				try {
					while (cursor.hasNext()) {
						checkStop();

						TrackItem<Feature> ampliconItem = cursor.next();
						// The annotations below are added to f, which is built from the cursor
						// item's feature, and f is what goes into the output tracklet.
						Feature f = new Feature((Feature)ampliconItem.get());

						// Zero-length targets are skipped, so they add nothing to the report,
						// table, graph, track or gene statistics.
						if (f.getRegion().getSize() > 0) {
							AmpliconSummary as = stats.consumeAmplicon(f, state.getWarningTarget());

							// Keyed by chromosome index so the calculator can group summaries per
							// chromosome.
							state.getRc().addAmpliconSummary(chromosomeIndex, as);

							if (coverageTable != null) {
								coverageTable.addAmpliconSummary(as);
							}

							if (state.mustCreateCoverageGraph()) {
								addToGraphTrackBuilder(as, graphTrackletBuilder);
							}
							f.addAnnotation(TargetRegionsStatisticsColumnNames.TARGET_REGION_LENGTH.getName(),
									as.getAmpliconLength());
							// The length and percentage annotation names end with the minimum
							// coverage. For example, with minCoverage 30 and 150 of 200 bases
							// covered, the two annotations are named with a suffix of 30 and have
							// the values 150 and 75.0.
							f.addAnnotation(TargetRegionsStatisticsColumnNames.TARGET_REGION_LENGTH_COVERAGE.getName()
									+ state.getMinCoverage(), as.getAmpliconLengthCovered(state.getMinCoverage()));
							f.addAnnotation(TargetRegionsStatisticsColumnNames.TARGET_REGION_PERCENTAGE_COVERAGE.getName()
									+ state.getMinCoverage(),
									100.0 * as.getAmpliconLengthCovered(state.getMinCoverage()) / as.getAmpliconLength());
							f.addAnnotation(TargetRegionsStatisticsColumnNames.READ_COUNT.getName(), as.getNumberOfReads());
							f.addAnnotation(TargetRegionsStatisticsColumnNames.BASE_COUNT.getName(), as.getNumberOfBases());
							f.addAnnotation(TargetRegionsStatisticsColumnNames.GC_PERCENTAGE.getName(),
									100.0 * as.getGCRatio());
							f.addAnnotation(TargetRegionsStatisticsColumnNames.MIN_COVERAGE.getName(),
									as.getMinCoverage());
							f.addAnnotation(TargetRegionsStatisticsColumnNames.MAX_COVERAGE.getName(),
									as.getMaxCoverage());
							f.addAnnotation(TargetRegionsStatisticsColumnNames.MEAN_COVERAGE.getName(),
									as.getMeanCoverage());
							f.addAnnotation(TargetRegionsStatisticsColumnNames.MEDIAN_COVERAGE.getName(),
									as.getMedianCoverage());
							f.addAnnotation(TargetRegionsStatisticsColumnNames.ZERO_COVERAGE.getName(),
									as.getAmpliconLengthNotCovered());
							f.addAnnotation(TargetRegionsStatisticsColumnNames.MEAN_COVERAGE_EXCLUDING_ZERO.getName(),
									as.getMeanCoverageExludingNoCoverageRegion());
							f.addAnnotation(TargetRegionsStatisticsColumnNames.MEDIAN_COVERAGE_EXCLUDING_ZERO.getName(),
									as.getMedianCoverageExcludingNoCoverageRegion());

							trackletBuilder.add(f);

							// Must run before as.cleanup(), because the gene builder reads
							// per-position coverage from the summary.
							genesCoverageChromosomeBuilder.handleAmpliconSummary(as);

							// Frees the summary once every consumer above has used it.
							as.cleanup();
						}
					}
				} finally {
					cursor.close();
				}

				// Passes ownership from the builder to the finished tracklet: the builder leaves
				// cleanup tracking and the tracklet is registered, so a failure before
				// flushResults still disposes it.
				theTracklet = trackletBuilder.finish();
				state.getObjectManager().deregisterCleanupable(trackletBuilder);
				state.getObjectManager().registerClcObject(theTracklet);

				// Merged into the shared state through its synchronized methods, because several
				// items may finish at the same time.
				state.updateOverlappingTargets(stats.hasOverlappingTargets());
				state.updateTargetCrossingOrigin(stats.hasTargetsCrossingOrigin());

				// Summarized only after every target has been consumed, since the summary covers
				// the whole chromosome's matches.
				cs = stats.summarizeClusterWithConsumedAmplicons(chr.getName());

				graphTracklet = graphTrackletBuilder.finish();
				state.getObjectManager().deregisterCleanupable(graphTrackletBuilder);
				state.getObjectManager().registerClcObject(graphTracklet);
			} finally {
				// Disposes only the empty match list built here. A list obtained from the read
				// mapping is left alone.
				if (matchListFromReadMapping == null && matchList != null) {
					state.getObjectManager().disposeClcObject(matchList);
				}
			}
			// Reached only when no exception was thrown, so progress counts only chromosomes that
			// completed.
			state.reportWorkDone(this);
		}

		/**
		 * Walks a summary's coverage values and positions together, grouping runs of consecutive
		 * positions into blocks. For example, positions 10, 11, 12, 20, 21 produce add(10, three
		 * values) and then add(20, two values). Two sequences of unequal length trigger
		 * IllegalStateException.
		 */
		private static void addToGraphTrackBuilder(AmpliconSummary as,
												   RandomAccessIntegerGraphTrackletBuilder graphTrackletBuilder) throws InterruptedException {
			final IntegerIterator coverageIt = as.getMainCoverageIterator();
			final IntegerIterator mainPosIt = as.getMainPositionIterator();

			final MutableIntList buffer = IntLists.mutable.empty();
			// A null bufferPos means the buffer is empty; otherwise it holds the start position of
			// the current run.
			Integer bufferPos = null;
			// The initial value is never compared on the first step, because bufferPos is still
			// null then.
			int prevMainPos = Integer.MIN_VALUE;
			while (coverageIt.hasNext() && mainPosIt.hasNext()) {
				int mainPos = mainPosIt.next();
				int covPos = coverageIt.next();
				// Flush the buffer when it is full or the positions are no longer contiguous
				if (bufferPos != null && (buffer.size() >= 100_000 || prevMainPos + 1 != mainPos)) {
					graphTrackletBuilder.add(bufferPos, buffer.toArray());
					buffer.clear();
					bufferPos = null;
				}
				if (bufferPos == null) {
					bufferPos = mainPos;
				}
				buffer.add(covPos);
				prevMainPos = mainPos;
			}
			// Writes out the last run, which the loop itself never flushes.
			if (bufferPos != null) {
				graphTrackletBuilder.add(bufferPos, buffer.toArray());
				buffer.clear();
			}
			if (coverageIt.hasNext() || mainPosIt.hasNext()) {
				throw new IllegalStateException(as.getAmpliconName() + " has wrong length, in coverage or bases.");
			}
		}

		/**
		 * Moves this chromosome's results into the shared state. The tracklets pass from the
		 * object manager to the shared builders, a graph tracklet is disposed when no graph is
		 * wanted, the counters and cluster summaries are added, coverage rows are appended to the
		 * shared table, and the gene builder is finished.
		 */
		@Override
		protected void flushResults() throws InterruptedException {
			checkStop();

			state.getTrackBuilder().add(theTracklet);
			state.getObjectManager().deregisterClcObject(theTracklet);
			if (state.mustCreateCoverageGraph()) {
				state.getGraphBuilder().add(graphTracklet);
				state.getObjectManager().deregisterClcObject(graphTracklet);
			} else {
				state.getObjectManager().disposeClcObject(graphTracklet);
			}
			// Reads counts computed in doWork, so flushResults must not run before that
			// chromosome's doWork has finished.
			state.addReadsInBackground(cs.left().getReadsInTotal());
			state.addReadsInAmplicon(cs.left().getReadsInAmplicon());
			state.addFilteredReadsInBackground(cs.right().getReadsInTotal());
			state.addFilteredReadsInAmplicon(cs.right().getReadsInAmplicon());
			state.getRc().addClusterSummary(chromosomeIndex, cs.left(), cs.right());
			if (coverageTable != null) {
				// Writes every buffered row through addRow on the shared table builder and then
				// frees the per-chromosome table.
				coverageTable.flush(state.getCoverageTable()::addRow);
				state.getObjectManager().disposeCleanupable(coverageTable);
			}
			genesCoverageChromosomeBuilder.finish();

			state.reportFlushDone(this);
		}

	}


	/**
	 * Returns the localized name under NAME_KEY, or NAME if no localized string exists.
	 */
	@Override
	public String getName() {
		return getString(NAME_KEY, NAME);
	}

	@Override
	public final boolean isSuspendable() {
		return true;
	}

	/**
	 * Always denies every alignment-changing permission, whatever the object or seeker.
	 */
	public final Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.ALIGNMENT_ANY_CHANGE;
	}

	@Override
	public final Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	public final Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public final Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	/**
	 * Text built from the algorithm name, for example "QC for Targeted Sequencing in progress"
	 * when no localized name is found.
	 */
	public final String getReason() {
		return getName() + " in progress";
	}

	/**
	 * Used for every output so each carries a history entry that refers to this algorithm run.
	 */
	public HistoryEntry getHistoryEntry(ClcObject target) {
		return AlgoHistoryTools.createEnrichedEntry(target, this);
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
	 * Gathers per-gene coverage over target bases. Each chromosome gets its own
	 * GenesCoveragesChromosome, whose finished tracklet and report rows go into concurrent maps
	 * keyed by chromosome; getGenesCoveragesTrack and getReportSection assemble these in genome
	 * order. Without a genes track, every method returns early or returns null.
	 */
	private static class GenesCoverages implements Cleanupable {

		/**
		 * Maximum number of gene rows shown in the report table. Additional rows are cut off and a
		 * note reports the total.
		 */
		private static final int REPORT_MAX_TABLE_ROWS = 500;

		/**
		 * Running figures for one gene: the targets that touch it, the target bases counted for
		 * it, per-boundary counts, the coverage sum and the zero-coverage count.
		 */
		private static class GeneCoverageStats {
			final Feature gene;
			final int[] boundaries;
			final int geneEnd;
			int targets = 0;
			int bases = 0;
			final int[] positionsWithCoverageAboveBoundaries;
			long coverageSum = 0;
			int positionsWithZeroCoverage = 0;

			GeneCoverageStats(Feature gene, int[] boundaries) {
				this.gene = gene;
				// The gene's last position, which flushCloud compares with the next target's start
				// to decide whether the gene is complete.
				this.geneEnd = gene.getRegion().getLastPos().getMax();
				this.boundaries = boundaries;
				this.positionsWithCoverageAboveBoundaries = new int[boundaries.length];
			}

			/**
			 * Produces the row in the same order as the column names in getReportSection, with
			 * boundaries from highest to lowest. For example, boundaries [10,20,30], 200 bases and
			 * counts [180,150,90] give 45.0, 75.0, 90.0 in that order. The last value is
			 * coverageSum divided by bases.
			 */
			public List<Object> toReportTableRow() {
				List<Object> row = new ArrayList<>();

				row.add(gene.getName());
				row.add(targets);
				row.add(bases);
				for (int i = boundaries.length - 1; i >= 0; i--) {
					row.add(100d * positionsWithCoverageAboveBoundaries[i] / bases);
				}
				row.add(100d * positionsWithZeroCoverage / bases);
				row.add(coverageSum / (double) bases);

				return row;
			}

			/**
			 * Copies the same figures as toReportTableRow onto a feature built from the gene,
			 * using one "Target ≥Nx (%)" annotation per boundary from highest to lowest.
			 */
			Feature toFeature() {
				Feature geneCoverageFeature = gene.createObject();

				geneCoverageFeature.addAnnotation("Targets", targets);
				geneCoverageFeature.addAnnotation("Target bases", bases);
				for (int i = boundaries.length - 1; i >= 0; i--) {
					geneCoverageFeature.addAnnotation("Target ≥" + boundaries[i] + "x (%)",
							100d * positionsWithCoverageAboveBoundaries[i] / bases);
				}
				geneCoverageFeature.addAnnotation("Target 0x (%)", 100d * positionsWithZeroCoverage / bases);
				geneCoverageFeature.addAnnotation("Target median coverage", coverageSum / (double) bases);

				return geneCoverageFeature;
			}

			/**
			 * Adds one target base. Boundaries are inclusive, so coverage 20 against boundaries
			 * [10,20,30] raises the first two counts, while coverage 0 raises only the zero count.
			 */
			void addCoverage(int coverage) {
				bases++;

				coverageSum += coverage;
				if (coverage == 0) {
					positionsWithZeroCoverage++;
				}
				for (int i = 0; i < boundaries.length; i++) {
					if (coverage >= boundaries[i]) {
						positionsWithCoverageAboveBoundaries[i]++;
					}
				}
			}
		}

		/**
		 * A sweep over one chromosome's genes in tracklet order. Genes that start before the
		 * current target's end enter a FIFO cloud, and genes that end before the next target's
		 * start leave it and are written out. All methods synchronize on this object.
		 */
		public class GenesCoveragesChromosome {

			private final Chromosome chromosome;
			private final FeatureTrackletBuilder trackletBuilder;
			private final List<List<Object>> rows;
			private final PeekingIterator<Feature> genesIterator;
			private final Queue<GeneCoverageStats> geneCoveragesCloud = new ArrayDeque<>();
			/**
			 * Marks positions already credited to a gene on this chromosome, so each position
			 * counts toward only the first gene in cloud order that overlaps it.
			 */
			private final BitSet handledPositions = new BitSet();

			public GenesCoveragesChromosome(Chromosome chromosome) {
				this.chromosome = chromosome;
				// Without a genes track, the builder, rows and iterator stay null and every method
				// returns early.
				if (genesTrack != null) {
					this.trackletBuilder = FactoryManager.getInstance().getTrackFactory()
							.createFeatureTrackletBuilder(chromosome);
					this.rows = new ArrayList<>();
					this.genesIterator = new PeekingIterator<>(genesTrack.getTracklet(chromosome).iterator());
					// Tracked in the outer cached set so cleanup can free the tracklet builder if
					// finish never runs.
					cached.add(this);
				} else {
					this.trackletBuilder = null;
					this.rows = null;
					this.genesIterator = null;
				}
			}

			/**
			 * First writes out genes that ended before this target starts, then pulls in genes
			 * that start before its end. Every cloud gene that intersects the target gains a
			 * target and the coverage of the not-yet-credited positions inside the intersection.
			 */
			public synchronized void handleAmpliconSummary(AmpliconSummary target) {
				if (genesTrack == null) {
					return;
				}

				int minTargetPos = target.getAmplicon().getRegion().getFirstPos().getMin();
				flushCloud(minTargetPos);
				int maxTargetPos = target.getAmplicon().getRegion().getLastPos().getMax();
				while (genesIterator.hasNext() && genesIterator.peek().getRegion().getFirstPos().getMin() < maxTargetPos) {
					geneCoveragesCloud.add(new GeneCoverageStats(genesIterator.next(), boundaries));
				}

				for (GeneCoverageStats geneCoverage : geneCoveragesCloud) {
					Optional<Region> intersection = RegionTools.intersection(geneCoverage.gene.getRegion(),
							target.getAmplicon().getRegion());
					if (intersection.isPresent()) {
						geneCoverage.targets++;
						for (Interval interval : intersection.get()) {
							for (int pos = interval.getFirstPos().getMin(); pos < interval.getLastPos().getMax(); pos++) {
								if (!handledPositions.get(pos)) {
									handledPositions.set(pos, true);
									geneCoverage.addCoverage(target.getCoverage(pos));
								}
							}
						}
					}
				}
			}

			/**
			 * Writes out genes from the head of the queue while their end is before upToPosition.
			 * A gene with no counted bases is dropped without output. Because the queue is FIFO,
			 * the loop stops at the first gene still open, even if a later gene has already ended.
			 */
			private synchronized void flushCloud(int upToPosition) {
				while (!geneCoveragesCloud.isEmpty() && geneCoveragesCloud.peek().geneEnd < upToPosition) {
					GeneCoverageStats geneCoverage = geneCoveragesCloud.poll();
					if (geneCoverage.bases >= 1) {
						trackletBuilder.add(geneCoverage.toFeature());
						rows.add(geneCoverage.toReportTableRow());
					}
				}

			}

			/**
			 * Flushing up to Integer.MAX_VALUE writes out every remaining gene. The results are
			 * stored under the outer object's lock, because cached is a plain LinkedHashSet shared
			 * by all chromosomes.
			 */
			public synchronized void finish() {
				if (genesTrack == null) {
					return;
				}

				flushCloud(Integer.MAX_VALUE);
				synchronized (GenesCoverages.this) {
					chromosomesToBuiltTracklets.put(chromosome, trackletBuilder.finish());
					chromosomesToReportSectionRows.put(chromosome, rows);

					cached.remove(this);
				}
			}

		}

		private final Genome genome;
		private final FeatureTrack genesTrack;
		private final int[] boundaries;
		/**
		 * Written by worker threads as each chromosome finishes, and read once in genome order to
		 * assemble the track and the report.
		 */
		private final ConcurrentHashMap<Chromosome, FeatureTracklet> chromosomesToBuiltTracklets;
		private final ConcurrentHashMap<Chromosome, List<List<Object>>> chromosomesToReportSectionRows;

		/**
		 * Per-chromosome builders that have been created but not finished, used by cleanup.
		 */
		private final Set<GenesCoveragesChromosome> cached = new LinkedHashSet<>();
		private FeatureTrack genesCoveragesTrack = null;



		public GenesCoverages(Genome genome, FeatureTrack genesTrack, int[] boundaries) {
			this.genome = genome;
			this.genesTrack = genesTrack;
			this.boundaries = boundaries;
			this.chromosomesToBuiltTracklets = new ConcurrentHashMap<>();
			this.chromosomesToReportSectionRows = new ConcurrentHashMap<>();
		}

		/**
		 * Synchronized because the constructor adds the new object to the shared cached set.
		 */
		public synchronized GenesCoveragesChromosome buildChromosome(Chromosome chromosome) {
			return new GenesCoveragesChromosome(chromosome);
		}

		/**
		 * Must only be called when all GenesCoveragesChromosome are done
		 *
		 * @return the track, or null if no genes track given
		 */
		public synchronized FeatureTrack getGenesCoveragesTrack() {
			// Builds the track once and returns the same object on later calls. Clearing the
			// tracklet map after the tracklets are added means cleanup will not release them
			// later.
			if (genesTrack == null) {
				return null;
			}
			if (genesCoveragesTrack == null) {
				FeatureTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory()
						.createFeatureTrackBuilder(
								AlgoOutputNamingTools.createExtraTaggedName(genesTrack.getName(), "coverage genes"),
								genome);

				for (Chromosome chromosome : genome) {
					trackBuilder.add(chromosomesToBuiltTracklets.get(chromosome));
				}
				chromosomesToBuiltTracklets.clear();
				genesCoveragesTrack = trackBuilder.finish();
			}
			return genesCoveragesTrack;
		}

		/**
		 * Must only be called when all GenesCoveragesChromosome are done
		 *
		 * @return the report section, or null if no genes track given
		 */
		public synchronized ReportCompositeElement getReportSection() {
			// Calls getGenesCoveragesTrack under the same reentrant lock to make sure the track
			// exists. The columns follow the order of toReportTableRow. Rows are sorted by gene
			// name ignoring case and capped at 500; for example, 730 rows give a note "Showing
			// first 500 genes out of 730." followed by the first 500.
			if (genesTrack == null) {
				return null;
			}
			List<ReportElement> elements = new ArrayList<>();

			FeatureTrack genesCoveragesTrack = getGenesCoveragesTrack();

			// Section with table
			List<String> columnNames = new ArrayList<>();
			columnNames.add("Gene");
			columnNames.add("Targets");
			columnNames.add("Bases");
			for (int i = boundaries.length - 1; i >= 0; i--) {
				columnNames.add("≥" + boundaries[i] + "x (%)");
			}
			columnNames.add("0x (%)");
			columnNames.add("Median");

			List<List<Object>> table = new ArrayList<>();
			for (Chromosome chromosome : genesCoveragesTrack.getGenome()) {
				table.addAll(chromosomesToReportSectionRows.get(chromosome));
			}

			Collections.sort(table, (a,b) -> ((String)a.get(0)).toLowerCase().compareTo(((String)b.get(0)).toLowerCase()));

			if (table.size() > REPORT_MAX_TABLE_ROWS) {
				int totalRows = table.size();
				table = table.subList(0, REPORT_MAX_TABLE_ROWS);
				elements.add(new ReportTextElement(
						"Showing first " + table.size() + " genes out of " + totalRows + "."));
			}
			elements.add(ReportStructuredTableElement.builder(null, table).withColumnNames(columnNames).build());

			return new ReportCompositeElement(null, "Gene coverage", elements, true);
		}


		/**
		 * Frees the tracklet builders of chromosomes that never finished, and releases tracklets
		 * that are still in the map because no track was assembled from them.
		 */
		@Override
		public synchronized void cleanup() {
			for (GenesCoveragesChromosome cache : cached) {
				cache.trackletBuilder.cleanup();
			}
			for (FeatureTracklet builtTracklet : chromosomesToBuiltTracklets.values()) {
				builtTracklet.increaseUsage();
				builtTracklet.decreaseUsage();
			}
		}
	}

	/**
	 * Shared base for the summary registrants. All of them read the same report identifier and
	 * show the same report type name.
	 */
	private static abstract class AbstractTargetRegionStatisticsSampleReportSummaryRegistrant implements SampleReportSummaryRegistrant {

		@Override
		public List<? extends ReportIdentifier> getReportIdentifiers() {
			return List.of(TargetRegionStatisticsReportIdentifiers.REPORT);
		}

		@Override
		public String getReportTypeName() {
			return NAME_FOR_COMBINE_REPORT;
		}
	}

	/**
	 * Evaluates the mean coverage cell from the count column of the summary table. The default
	 * comparison is greater-or-equal.
	 */
	private static class AverageCoverageSampleReportSummaryRegistrant extends AbstractTargetRegionStatisticsSampleReportSummaryRegistrant {
		public static final String CLASS_KEY = SummaryClassKeys.getSummaryRegistrantClassKey(ID, "average_coverage");
		public static final String SUMMARY_NAME = "Average coverage";
		public static final SampleReportSummaryRegistrant AVERAGE_COVERAGE = new AverageCoverageSampleReportSummaryRegistrant();

		@Override
		public String getClassKey() {
			return CLASS_KEY;
		}

		@Override
		public String getNameForReport() {
			return SUMMARY_NAME;
		}

		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.GREATER_EQUALS;
		}

		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
			return NumericSummaryEvaluations.evaluateByDecimalInTable(input,
					TargetRegionStatisticsReportIdentifiers.SUMMARY,
					TargetRegionStatisticsReportIdentifiers.MEAN_COVERAGE,
					TargetRegionStatisticsReportIdentifiers.COUNT);
		}
	}

	/**
	 * Same as the average coverage registrant, but reads the median coverage row.
	 */
	private static class MedianCoverageSampleReportSummaryRegistrant extends AbstractTargetRegionStatisticsSampleReportSummaryRegistrant {
		public static final String CLASS_KEY = SummaryClassKeys.getSummaryRegistrantClassKey(ID, "median_coverage");
		public static final String SUMMARY_NAME = "Median coverage";
		public static final SampleReportSummaryRegistrant MEDIAN_COVERAGE = new MedianCoverageSampleReportSummaryRegistrant();

		@Override
		public String getClassKey() {
			return CLASS_KEY;
		}

		@Override
		public String getNameForReport() {
			return SUMMARY_NAME;
		}

		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.GREATER_EQUALS;
		}

		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
			return NumericSummaryEvaluations.evaluateByDecimalInTable(input,
					TargetRegionStatisticsReportIdentifiers.SUMMARY,
					TargetRegionStatisticsReportIdentifiers.MEDIAN_COVERAGE,
					TargetRegionStatisticsReportIdentifiers.COUNT);
		}
	}

	/**
	 * getClassKey reads CLASS_KEY when it is called, so creating the instance before CLASS_KEY is
	 * assigned still returns the key.
	 */
	public static class CoverageAboveThresholdSampleReportSummaryRegistrant extends AbstractTargetRegionStatisticsSampleReportSummaryRegistrant {
		public static final SampleReportSummaryRegistrant TARGET_REGION_COVERAGE = new CoverageAboveThresholdSampleReportSummaryRegistrant();
		public static final String CLASS_KEY = SummaryClassKeys.getSummaryRegistrantClassKey(ID, "target_region_coverage");
		public static final String SUMMARY_NAME = "% of target region with coverage \u2265 threshold";
		public static final String NAME_IN_REPORT = SummaryNames.getNameForReport(SUMMARY_NAME);

		@Override
		public String getClassKey() {
			return CLASS_KEY;
		}

		@Override
		public String getNameForReport() {
			return NAME_IN_REPORT;
		}

		@Override
		public String getNameForWizard() {
			return SUMMARY_NAME;
		}

		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.GREATER_EQUALS;
		}

		/**
		 * Percentage of target regions that are not low-coverage, from the count column. For
		 * example, 200 regions with 30 low-coverage regions give 85.0. A missing summary table
		 * yields an unavailable evaluation.
		 */
		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
			ReportQuerying querying = input.getReportQuerying();
			ReportTableQuerying tableQuerying = querying.tryForTable(TargetRegionStatisticsReportIdentifiers.SUMMARY);
			if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
				try {
					Long lowCoverageRegionCount = tableQuerying.forCell(
							TargetRegionStatisticsReportIdentifiers.LOW_COVERAGE_TARGET_REGIONS,
							TargetRegionStatisticsReportIdentifiers.COUNT).getLong();
					Long totalRegionCount = tableQuerying.forCell(
							TargetRegionStatisticsReportIdentifiers.NUMBER_TARGET_REGIONS,
							TargetRegionStatisticsReportIdentifiers.COUNT).getLong();
					double percentage = (totalRegionCount - lowCoverageRegionCount) * 100. / totalRegionCount;
					return NumericSummaryEvaluations.evaluateDecimal(input, percentage);
				} catch (ReportQueryingException e) {
					SampleReportSummaryEvaluation.unavailable();
				}
			}
			return SampleReportSummaryEvaluation.unavailable();
		}
	}

	public static class PositionsAboveThresholdSampleReportSummaryRegistrant extends AbstractTargetRegionStatisticsSampleReportSummaryRegistrant {
		public static final SampleReportSummaryRegistrant POSITIONS_ABOVE_THRESHOLD = new PositionsAboveThresholdSampleReportSummaryRegistrant();
		public static final String CLASS_KEY = SummaryClassKeys.getSummaryRegistrantClassKey(ID,
				TargetRegionStatisticsReportIdentifiers.LOW_COVERAGE_POSITIONS_LENGTH.getAsString());
		public static final String SUMMARY_NAME = "% of target region positions with coverage \u2265 threshold";
		public static final String NAME_IN_REPORT = SummaryNames.getNameForReport(SUMMARY_NAME);

		@Override
		public String getClassKey() {
			return CLASS_KEY;
		}

		@Override
		public String getNameForReport() {
			return NAME_IN_REPORT;
		}

		@Override
		public String getNameForWizard() {
			return SUMMARY_NAME;
		}

		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.GREATER_EQUALS;
		}

		/**
		 * Percentage of target positions not counted as low coverage. For example, 5,000
		 * low-coverage positions out of 100,000 give 95.0. A missing summary table yields an
		 * unavailable evaluation.
		 */
		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
			ReportQuerying querying = input.getReportQuerying();
			ReportTableQuerying tableQuerying = querying.tryForTable(TargetRegionStatisticsReportIdentifiers.SUMMARY);
			if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
				ReportTableColumnIdentifier col = TargetRegionStatisticsReportIdentifiers.COUNT;
				try {
					Long lowCoverageLength = tableQuerying.forCell(
							TargetRegionStatisticsReportIdentifiers.LOW_COVERAGE_POSITIONS_LENGTH, col).getLong();
					Long totalLength = tableQuerying.forCell(
							TargetRegionStatisticsReportIdentifiers.TARGETED_REGIONS_TOTAL_LENGTH, col).getLong();
					double highCoveragePercentage = (1 - (double) lowCoverageLength / totalLength) * 100;
					return NumericSummaryEvaluations.evaluateDecimal(input, highCoveragePercentage);
				} catch (ReportQueryingException e) {
					SampleReportSummaryEvaluation.unavailable();
				}
			}
			return SampleReportSummaryEvaluation.unavailable();
		}
	}

	public static class MappedInTargetRegionSampleReportSummaryRegistrant extends AbstractTargetRegionStatisticsSampleReportSummaryRegistrant {
		public static final SampleReportSummaryRegistrant MAPPED_IN_TARGET_REGION = new MappedInTargetRegionSampleReportSummaryRegistrant();
		public static final String CLASS_KEY = SummaryClassKeys.getSummaryRegistrantClassKey(ID, "target_region_reads_mapped");
		public static final String SUMMARY_NAME = "% reads mapped in target region";
		public static final String NAME_IN_REPORT = SummaryNames.getNameForReport(SUMMARY_NAME);

		@Override
		public String getClassKey() {
			return CLASS_KEY;
		}

		@Override
		public String getNameForReport() {
			return NAME_IN_REPORT;
		}

		@Override
		public String getNameForWizard() {
			return SUMMARY_NAME;
		}

		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.GREATER_EQUALS;
		}

		/**
		 * Reads the TOTAL row, or the only row when the overview has exactly one row, then
		 * computes mapped-in-target as a percentage of all mapped reads. For example, 800,000 of
		 * 1,000,000 gives 80.0.
		 */
		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
			ReportQuerying querying = input.getReportQuerying();
			ReportTableQuerying tableQuerying = querying
					.tryForTable(TargetRegionStatisticsReportIdentifiers.TARGET_REGION_READ_OVERVIEW);
			if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
				ReportTableRowIdentifier rowIdentifier = TargetRegionStatisticsReportIdentifiers.TOTAL;
				if (tableQuerying.getRowCount() == 1) {
					rowIdentifier = ((ReportTableRow) tableQuerying.getRows().get(0)).getIdentifier();
				}
				try {
					Long totalMapped = tableQuerying.forCell(rowIdentifier,
							TargetRegionStatisticsReportIdentifiers.TOTAL_MAPPED).getLong();
					Long mappedInTarget = tableQuerying.forCell(rowIdentifier,
							TargetRegionStatisticsReportIdentifiers.MAPPED_IN_TARGETED_REGION).getLong();
					double percentage = mappedInTarget * 100. / totalMapped;
					return NumericSummaryEvaluations.evaluateDecimal(input, percentage);
				} catch (ReportQueryingException e) {
					SampleReportSummaryEvaluation.unavailable();
				}
			}
			return SampleReportSummaryEvaluation.unavailable();
		}
	}


}
