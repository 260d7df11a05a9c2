/*
 * Collects coverage statistics for target regions and turns them into report tables, plots and a
 * structured sample report. The constructor sizes the per-reference arrays from genomeSize.
 * addAmpliconSummary then merges each amplicon into shared distributions, GC lists and 100-slot
 * positional sums, and addClusterSummary stores one unfiltered and one filtered summary per
 * reference index; both update that state under one lock object. createReportElements builds the
 * visible sections from this state, calling calcAverage to turn positional sums into averages, and
 * createReport wraps those elements with a sample report built from the same fields. Every
 * reference index needs its cluster summaries before any report is built, because the overview
 * tables and the sample report read every entry.
 */
package com.zalvevio.plugins.trs.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algorithms.report.AbstractReportCalculator;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.math.basicstats.HistogramCalculatorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.GroupDefinition;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.SampleReportGCInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.PresenterParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounter;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.StatisticsFactory;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.datatypes.bioinformatics.samplereport.GroupDefinitionImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.ParagraphImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.PresenterParametersImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.ClusterSummaryImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.SampleReportGCInfoImpl;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Calculator for creating the Target regions statistics report. The calculator collects data from the distributions of
 * {@link AmpliconSummary}'s before producing the tables and graphs in the Target regions statistics report.
 *
 */
public class TargetRegionsStatisticsReportCalculator extends AbstractReportCalculator {

	/**
	 * Warning that reads/bases may map to multiple targets.
	 */
	static final String OVERLAPPING_TARGETS_WARNING = "There are overlapping targets in the target region track. " +
			"A read/base may contribute to the coverage of multiple targets.";
	/**
	 * Used both as the caption of the minimum coverage table in createCoverageInfo and as the
	 * matching section title in createsSampleReport, so the two reports stay aligned.
	 */
	private static final String MINIMUM_COVERAGE_OF_TARGET_REGIONS = "Minimum coverage of target region positions";
	/**
	 * Help identifier handed to SimpleReport in createReport together with the help set name.
	 */
	private static final String HELP_ID_REPORT = "Create_Statistics_Target_Regions";

	/**
	 * Shared caption for the section built by createMeanCoverageTable and for the matching section
	 * of the sample report.
	 */
	public static final String COVERAGE_PER_MEAN = "Base coverage relative to mean coverage";
	/**
	 * Shared caption for the section built by createPositionCoveragePlot and for the matching
	 * section of the sample report.
	 */
	public static final String MEAN_PER_TARGET_CAPTION = "Mean coverage per target";

	/**
	 * Prefixed to threshold labels in the summary and fraction-of-targets tables.
	 */
	private static final String GREATER_THAN_OR_EQUAL_TO = "\u2265";

	/**
	 * When there are more references than this, the read and base overview tables drop their
	 * per-reference rows and keep only the Total row; with 250 references only the Total row is
	 * shown.
	 */
	private static final int MAX_REPORTED_CLUSTERS = 200;

	/**
	 * List of GC info entries for the amplicons of one chromosome
	 *
	 */
	private static class GCInfoList extends ArrayList<GCInfo> {

		private static final long serialVersionUID = 1L;

	}
	
	// fold-of-mean boundaries for the base coverage table
	static final double[] BOUNDERIES_MEAN = {0.1, 0.2, 0.3, 0.4, 0.5, 1.0};

	// fold-of-mean boundaries for the base coverage plot
	private static final double[] BOUNDERIES_MEAN_PLOT = {
			0.05, 0.1, 0.15, 0.2, 0.25, 0.3, 0.35, 0.4, 0.45, 0.5,
			0.55, 0.6, 0.65, 0.7, 0.75, 0.8, 0.85, 0.9, 0.95, 1.0 };

	// buckets for fraction of targets covered table
	public static final int COVERAGE_FRACTION_BUCKET_MIN = 0;
	/**
	 * Together with BUCKET_MIN and BUCKET_SIZE this gives the thresholds 100%, 90%, ..., 0%, which
	 * are eleven cumulative rows in the fraction-of-targets table.
	 */
	public static final int COVERAGE_FRACTION_BUCKET_MAX = 10;
	public static final int COVERAGE_FRACTION_BUCKET_SIZE = 10; // percent

	// coverage thresholds for the minimum coverage table
	private final int[] boundaries;
	// minimum coverage to be considered as covering a position
	private final int minCoverage;

	// total base length of all amplicons
	private long allAmpliconsLength = 0;
	// distribution of coverage for all positions of all amplicons (reflecting coverage for every position of every amplicon exactly once)
	private final FrequencyDistribution allAmpliconsDistribution = new FrequencyDistribution();
	// distribution of length of amplicons
	private final FrequencyDistribution ampliconsLengthDistribution = new FrequencyDistribution();
	// distribution of percentage of amplicon covered
	private final FrequencyDistribution percentageOfAmpliconCoveredDistribution = new FrequencyDistribution();

	// GC info for all amplicons, divided into chromosomes
	private final GCInfoList[] gcInfoLists;
	// summary for each cluster
	private final ClusterSummary[] clusterSummaries;
	/**
	 * Per-reference summaries behind the "excl ignored" columns; index i matches
	 * clusterSummaries[i], and entries stay null until addClusterSummary fills them.
	 */
	private final ClusterSummary[] filteredClusterSummaries;

	/**
	 * Start-of-target sums: addArray adds each amplicon's values from slot 0 onward, and the
	 * matching *Reads array counts how many amplicons reached each slot, so an amplicon array can
	 * be at most 100 long.
	 */
	private final int[] startForwardCoverage = new int[100];
	private final int[] startReverseCoverage = new int[100];
	private final int[] startCoverage = new int[100];
	private final int[] startForwardReads = new int[100];
	private final int[] startReverseReads = new int[100];
	private final int[] startReads = new int[100];
	/**
	 * Averages are not filled by the adders; calcAverage overwrites them from the sums and read
	 * counts just before they are plotted.
	 */
	private final int[] startForwardCoverageAverage = new int[100];
	private final int[] startReverseCoverageAverage = new int[100];
	private final int[] startCoverageAverage = new int[100];
	/**
	 * End-of-target sums are right-aligned by addArrayAtEnd, so the last value of every amplicon
	 * array lands in slot 99 whatever its length.
	 */
	private final int[] endForwardCoverage = new int[100];
	private final int[] endReverseCoverage = new int[100];
	private final int[] endCoverage = new int[100];
	private final int[] endForwardReads = new int[100];
	private final int[] endReverseReads = new int[100];
	private final int[] endReads = new int[100];
	private final int[] endForwardCoverageAverage = new int[100];
	private final int[] endReverseCoverageAverage = new int[100];
	private final int[] endCoverageAverage = new int[100];
	/**
	 * Sums over positions normalised to the target length, filled from slot 0 like the start
	 * arrays.
	 */
	private final int[] normalizedForwardCoverage = new int[100];
	private final int[] normalizedReverseCoverage = new int[100];
	private final int[] normalizedCoverage = new int[100];
	private final int[] normalizedForwardReads = new int[100];
	private final int[] normalizedReverseReads = new int[100];
	private final int[] normalizedReads = new int[100];
	private final int[] normalizedForwardCoverageAverage = new int[100];
	private final int[] normalizedReverseCoverageAverage = new int[100];
	private final int[] normalizedCoverageAverage = new int[100];

	// number of amplicons with coverage below threshold in one or more positions
	private int belowCoverageThresholdAmplicons = 0;
	// total length of all amplicons with coverage below threshold in one or more positions
	private int belowCoverageThresholdAmpliconsLength = 0;
	/**
	 * When true, the summary section gets the overlapping-targets warning text.
	 */
	private boolean overlappingTargets = false;
	/**
	 * When true, a notice that positions may not be accurate is placed above the mean-per-target
	 * plots.
	 */
	private boolean targetCrossingOrigin = false;
	/**
	 * Optional section supplied from outside through setGeneCoverageSection; it is appended only
	 * when it is non-null.
	 */
	private ReportCompositeElement genesCoveragesSection;
	/**
	 * Supplies the user name for the front page and is the referred object for every plot history
	 * entry.
	 */
	private final Algo algo;
	/**
	 * Assigned only inside createsSampleReport, where it creates the indexed counters.
	 */
	private StatisticsFactory sf;
	/**
	 * Guards the shared accumulators in addAmpliconSummary and addClusterSummary so that each
	 * call's updates happen together.
	 */
	private Object lock = new Object();


	/**
	 * Create a new calculator for Target regions statistics based on amplicons.
	 * Every positions of every amplicon is represented in the report at least once;
	 * positions inside multiple amplicons will be represented multiple times.
	 *
	 * @param boundaries coverage thresholds shown in the minimum coverage table
	 * @param minCoverage minimum coverage to consider a position covered
	 * @param genomeSize number of chromosomes/references with one or more amplicons (needed for initing data structures). All amplicons must be added via #addAmpliconSummary
	 * @param algo the active algo, for generating history objects
	 */
	public TargetRegionsStatisticsReportCalculator(int[] boundaries, int minCoverage, int genomeSize, Algo algo){
		// The boundaries array is kept by reference and later goes both to the minimum coverage
		// table and unchanged into the sample report.
		this.boundaries = boundaries;
		this.minCoverage = minCoverage;
		this.algo = algo;
		// One GC list per reference, so any chromosomeIndex passed to addAmpliconSummary must lie
		// in 0..genomeSize-1 or the array access throws.
		gcInfoLists = new GCInfoList[genomeSize];
		for (int ix = 0; ix < gcInfoLists.length; ix++){
			gcInfoLists[ix] = new GCInfoList();
		}
		// Both cluster arrays start out all null, and report building dereferences every slot, so
		// each index must get addClusterSummary before a report is created.
		clusterSummaries = new ClusterSummary[genomeSize];
		filteredClusterSummaries = new ClusterSummary[genomeSize];
	}

	/**
	 * Add data from the given amplicon to this calculator.
	 *
	 * @param chromosomeIndex the chromosome index for the amplicon
	 * @param as the amplicon summary
	 */
	public void addAmpliconSummary(int chromosomeIndex, AmpliconSummary as){
		// Values derived only from the amplicon are computed outside the lock, which keeps the
		// synchronized section short.
		int percentageOfAmpliconCoveredAtOrAboveMinCoverage = as.getPercentageOfAmpliconCoveredAtOrAboveValue(minCoverage);
		boolean ampliconCoveredAtOrAboveMinCoverage = as.isAmpliconCoveredAtOrAboveValue(minCoverage);

		// The nine positional arrays are fetched before locking; their lengths must not exceed the
		// 100-slot accumulators.
		CoverageData cd = as.getCoverageData();
		int[] curLengthNormalizedForwardCoverage = cd.getLengthNormalizedCoverage( CoverageData.Orientation.FORWARD );
		int[] curLengthNormalizedReverseCoverage = cd.getLengthNormalizedCoverage( CoverageData.Orientation.REVERSE );
		int[] curLengthNormalizedBothCoverage = cd.getLengthNormalizedCoverage( CoverageData.Orientation.BOTH );
		int[] curStartForwardCoverage = cd.getStartCoverage(CoverageData.Orientation.FORWARD);
		int[] curStartReverseCoverage = cd.getStartCoverage(CoverageData.Orientation.REVERSE);
		int[] curStartBothCoverage = cd.getStartCoverage(CoverageData.Orientation.BOTH);
		int[] curEndForwardCoverage = cd.getEndCoverage(CoverageData.Orientation.FORWARD);
		int[] curEndReverseCoverage = cd.getEndCoverage(CoverageData.Orientation.REVERSE);
		int[] curEndBothCoverage = cd.getEndCoverage(CoverageData.Orientation.BOTH);
		
		// data that should be updated atomically
		synchronized (lock) {
			// Merges the amplicon's per-position coverage counts, so a position lying in two
			// amplicons is counted twice.
			allAmpliconsDistribution.addAll(as.getCoverageFrequency());
			// chromosomeIndex selects the per-reference GC list; the GC ratio is stored in tenths
			// of a percent by GCInfo.
			gcInfoLists[chromosomeIndex].add(new GCInfo(as.getGCRatio(),
					as.getNumberOfReads(),
					as.getAmpliconName()));
			// Total length is later the denominator of the percentage of positions at or above
			// minCoverage.
			allAmpliconsLength += as.getAmpliconLength();
			ampliconsLengthDistribution.add(as.getAmpliconLength());
			percentageOfAmpliconCoveredDistribution.add(percentageOfAmpliconCoveredAtOrAboveMinCoverage);
			// An amplicon that fails the minCoverage test adds one to the count and its full
			// length to the length sum, regardless of how many of its positions are low.
			if (!ampliconCoveredAtOrAboveMinCoverage) {
				belowCoverageThresholdAmplicons++;
				belowCoverageThresholdAmpliconsLength += as.getAmpliconLength();
			}
			
			// An array longer than 100 makes addArray or addArrayAtEnd throw
			// IllegalArgumentException here, after the distributions and counters above have
			// already been updated.
			addArray(curLengthNormalizedForwardCoverage, normalizedForwardCoverage, normalizedForwardReads);
			addArray(curLengthNormalizedReverseCoverage, normalizedReverseCoverage, normalizedReverseReads);
			addArray(curLengthNormalizedBothCoverage, normalizedCoverage, normalizedReads);
			addArray(curStartForwardCoverage, startForwardCoverage, startForwardReads);
			addArray(curStartReverseCoverage, startReverseCoverage, startReverseReads);
			addArray(curStartBothCoverage, startCoverage, startReads);
			addArrayAtEnd(curEndForwardCoverage, endForwardCoverage, endForwardReads);
			addArrayAtEnd(curEndReverseCoverage, endReverseCoverage, endReverseReads);
			addArrayAtEnd(curEndBothCoverage, endCoverage, endReads);
		}
	}
	
	/**
	 * Adds orig into sum slot by slot from index 0 and increments reads for each touched slot; for
	 * orig {5,7,9}, slots 0..2 gain 5, 7 and 9 and one read each, while slots 3..99 are unchanged.
	 */
	private void addArray(int[] orig, int[] sum, int[] reads){
		if(sum.length < orig.length){
			throw new IllegalArgumentException("Invalid length arrays");
		}
		// Slots beyond orig.length are left alone, so each slot's read count equals the number of
		// amplicons that reached it.
		for(int i = 0; i<orig.length; ++i){
			sum[i] += orig[i];
			reads[i] += 1;
		}
	}

	/**
	 * Recomputes all nine averages from scratch; createPositionCoveragePlot and
	 * createsSampleReport both call it, and repeated calls give the same result when nothing was
	 * added between them.
	 */
	private void calcAverage(){
		calcAverage(startForwardCoverage, startForwardReads, startForwardCoverageAverage);
		calcAverage(startReverseCoverage, startReverseReads, startReverseCoverageAverage);
		calcAverage(startCoverage, startReads, startCoverageAverage);
		calcAverage(endForwardCoverage, endForwardReads, endForwardCoverageAverage);
		calcAverage(endReverseCoverage, endReverseReads, endReverseCoverageAverage);
		calcAverage(endCoverage, endReads, endCoverageAverage);
		calcAverage(normalizedForwardCoverage, normalizedForwardReads, normalizedForwardCoverageAverage);
		calcAverage(normalizedReverseCoverage, normalizedReverseReads, normalizedReverseCoverageAverage);
		calcAverage(normalizedCoverage, normalizedReads, normalizedCoverageAverage);
	}
	
	/**
	 * Integer division truncates, so a sum of 7 over 2 reads averages to 3, and slots that no
	 * amplicon reached are set to 0 instead of dividing by zero.
	 */
	private void calcAverage(int[] coverage, int[] reads, int[] result){
		for(int i = 0; i<coverage.length; ++i){
			if(reads[i] == 0){
				result[i] = 0;
			} else{
				result[i] = coverage[i]/reads[i];
			}
		}
	}
	
	/**
	 * Right-aligns orig inside sum; for a 3-element orig and a 100-slot sum the offset is 97, so
	 * slots 97..99 receive the values and the reads.
	 */
	private void addArrayAtEnd(int[] orig, int[] sum, int[] reads){
		int offset = sum.length - orig.length;
		// The offset is computed first but used only after this check, so a negative offset never
		// reaches the loop.
		if(sum.length < orig.length){
			throw new IllegalArgumentException("Invalid length arrays");
		}
		for(int i = 0; i<orig.length; ++i){
			sum[i+offset] += orig[i];
			reads[i+offset] += 1;
		}
	}
	
	// stores the cluster summaries of a chromosome; each chromosome may only be added once
	public void addClusterSummary(int chromosomeIndex, ClusterSummary clusterSummary, ClusterSummary filteredClusterSummary){
		synchronized (lock) {
			// Both checks run before either assignment, so a rejected second call for the same
			// index leaves the stored summaries unchanged.
			if (clusterSummaries[chromosomeIndex] != null)
				throw new IllegalArgumentException("Cluster summary for chromosome index " + chromosomeIndex + " already added");
			if (filteredClusterSummaries[chromosomeIndex] != null)
				throw new IllegalArgumentException("Filtered cluster summary for chromosome index " + chromosomeIndex + " already added");
			clusterSummaries[chromosomeIndex] = clusterSummary;
			filteredClusterSummaries[chromosomeIndex] = filteredClusterSummary;
		}
	}

	@Override
	protected Report createReport(List<ReportElement> elements)	throws InterruptedException {
		// The sample report is built here through createsSampleReport, which also recalculates the
		// positional averages.
		return new SimpleReport(TargetRegionStatisticsReportIdentifiers.REPORT, elements, HELP_ID_REPORT, "ZalveVioHelp", createsSampleReport());
	}

	@Override
	public List<ReportElement> createReportElements() throws InterruptedException {
		// The order of additions fixes the section order of the finished report.
		List<ReportElement> reportElements = new ArrayList<ReportElement>();
		reportElements.addAll(createFrontPageElements());
		reportElements.add(createCoverageInfo());
		reportElements.add(createBackgroundInfo());
		reportElements.add(createMeanCoverageTable());
		reportElements.add(createPositionCoveragePlot());
		reportElements.add(createGCElement());	
		return reportElements;
	}

	private List<ReportFrontPageStringElement> createFrontPageElements() {
		List<ReportFrontPageStringElement> reportElements = new ArrayList<ReportFrontPageStringElement>();
		// The front page shows the user name from the algo's application context and the moment of
		// creation in Date's default text form.
		reportElements.add(new ReportFrontPageStringElement("Generated by: " + algo.getApplicationContext().getUserContext().getUsername()));
		reportElements.add(new ReportFrontPageStringElement("Date: " + new Date()));
		return reportElements;
	}

	private ReportElement createCoverageInfo() {
		ReportCompositeElement result = new ReportCompositeElement();
		result.setCaption("Target regions");

		ReportCompositeElement summary = new ReportCompositeElement();
		summary.setCaption("Summary");

		// The cumulative count is the number of positions recorded; when it is zero the statistics
		// below are reported as 0 rather than asked of an empty distribution.
		long cummulativeCount = allAmpliconsDistribution.getCummulativeCount();
		long min = cummulativeCount == 0 ? 0 : allAmpliconsDistribution.getMin().longValue();
		long max = cummulativeCount == 0 ? 0 : allAmpliconsDistribution.getMax().longValue();
		double mean = cummulativeCount == 0 ? 0 : allAmpliconsDistribution.getAverage();
		double median = cummulativeCount == 0 ? 0 : allAmpliconsDistribution.getMedian();
		// Counts positions with coverage up to minCoverage - 1, that is strictly below the
		// threshold; with minCoverage 30 these are the positions covered 0 to 29 times.
		long lengthOfPositionsWithLowCoverage = allAmpliconsDistribution.getCummulativeCount(minCoverage - 1);
		// Derived as the total length minus the low positions, which relies on the distribution
		// holding exactly one entry per amplicon position.
		long lengthOfPositionsWithHighCoverage = allAmpliconsLength - lengthOfPositionsWithLowCoverage;
		// With no amplicons this divides 0.0 by 0 and gives NaN, which the table shows as "-".
		double percentageOfPositionsWithHighCoverage = 100.0 * lengthOfPositionsWithHighCoverage / allAmpliconsLength;

		// Row order must match the row identifier list passed to the builder below, one identifier
		// per row.
		List<List<Object>> summaryRows = List.of(
				List.of("Number target regions", ampliconsLengthDistribution.getCummulativeCount()),
				List.of("Total length of targeted regions", allAmpliconsLength),
				List.of("Minimum coverage", min),
				List.of("Maximum coverage", max),
				List.of("Average coverage", mean),
				List.of("Median coverage", median),
				List.of("Number of target regions with coverage < " + minCoverage, belowCoverageThresholdAmplicons),
				List.of("Total length of target regions containing positions with coverage < " + minCoverage, belowCoverageThresholdAmpliconsLength),
				List.of("Total length of target region positions with coverage < " + minCoverage, lengthOfPositionsWithLowCoverage),
				List.of("Total length of target region positions with coverage " + GREATER_THAN_OR_EQUAL_TO + " " + minCoverage, lengthOfPositionsWithHighCoverage),
				List.of("Percentage of target region positions with coverage " + GREATER_THAN_OR_EQUAL_TO + " " + minCoverage + " (%)", percentageOfPositionsWithHighCoverage)
				);
		// Double values such as mean, median and the percentage are printed with one decimal; the
		// long counts are unaffected.
		ReportStructuredTableElement tableElement = ReportStructuredTableElement.builder(TargetRegionStatisticsReportIdentifiers.SUMMARY, summaryRows)
				.withFormatPatterns(Map.of(Double.class, "0.0"))
				.withColumnIdentifiers(List.of(TargetRegionStatisticsReportIdentifiers.NAME, TargetRegionStatisticsReportIdentifiers.COUNT))
				.withRowIdentifiers(List.of(TargetRegionStatisticsReportIdentifiers.NUMBER_TARGET_REGIONS,
						TargetRegionStatisticsReportIdentifiers.TARGETED_REGIONS_TOTAL_LENGTH,
						TargetRegionStatisticsReportIdentifiers.MIN_COVERAGE,
						TargetRegionStatisticsReportIdentifiers.MAX_COVERAGE,
						TargetRegionStatisticsReportIdentifiers.MEAN_COVERAGE,
						TargetRegionStatisticsReportIdentifiers.MEDIAN_COVERAGE,
						TargetRegionStatisticsReportIdentifiers.LOW_COVERAGE_TARGET_REGIONS,
						TargetRegionStatisticsReportIdentifiers.LOW_COVERAGE_TARGET_REGIONS_LENGTH,
						TargetRegionStatisticsReportIdentifiers.LOW_COVERAGE_POSITIONS_LENGTH,
						TargetRegionStatisticsReportIdentifiers.HIGH_COVERAGE_POSITIONS_LENGTH,
						TargetRegionStatisticsReportIdentifiers.HIGH_COVERAGE_POSITIONS_PERCENTAGE
						))
				.withNullRepresentation("-")
				.withNaNRepresentation("-")
				.build();
		summary.addReportElement(tableElement);

		// warn that reads/bases in overlapping targets contribute to the coverage of several targets
		if(overlappingTargets) {
			summary.addReportElement(new ReportTextElement(OVERLAPPING_TARGETS_WARNING));
		}

		ReportCompositeElement graph = new ReportCompositeElement();
		graph.setCaption("Coverage of target region positions");

		// createHistogram adds a single 0 to an empty distribution, so from here on an empty
		// allAmpliconsDistribution holds one zero-coverage position; the values above were read
		// before that.
		Plot plot = createHistogram(allAmpliconsDistribution,
				"Coverage distribution",
				"Coverage",
				"number of positions" );

		// coverage of positions (including overlaps counting several times)
		graph.addReportElement(new ReportGraphicsElement(plot));

		// The lower-tail histogram can be null, and it is added only when present.
		Plot subplot = createLowerTailHistogram(allAmpliconsDistribution,
				"Coverage distribution",
				"Coverage",
				"number of positions");
		if(subplot != null) {
			graph.addReportElement(new ReportGraphicsElement(subplot));
		}

		ReportCompositeElement fractionOfTargetsCoveredTable = new ReportCompositeElement();
		fractionOfTargetsCoveredTable.setCaption("Fractions of targets with coverage at least " + minCoverage);

		{
			List<String> targetsCoveredColumnNames = List.of("Number of targeted regions for which", "Count", "Percentage");
			List<ReportTableColumnIdentifier> targetsCoveredColumnIdentifiers = List.of(TargetRegionStatisticsReportIdentifiers.NAME, TargetRegionStatisticsReportIdentifiers.COUNT, TargetRegionStatisticsReportIdentifiers.PERCENTAGE);
			List<List<Object>> targetsCoveredRows = new ArrayList<>();
			// The total is the number of amplicons, because addAmpliconSummary adds one percentage
			// per amplicon.
			long total = percentageOfAmpliconCoveredDistribution.getCummulativeCount();
			// Runs from 10 down to 0, so the first row is the 100% threshold and the last is 0%.
			for (int i = COVERAGE_FRACTION_BUCKET_MAX; i >= COVERAGE_FRACTION_BUCKET_MIN; i--) {
				// Amplicons at or above the threshold are all amplicons minus those at or below
				// threshold - 1; for i = 9 that is total minus those covered up to 89%, the ones
				// covered at least 90%. The rows are cumulative, not disjoint.
				long count = percentageOfAmpliconCoveredDistribution.getCummulativeCount()
						- percentageOfAmpliconCoveredDistribution.getCummulativeCount(COVERAGE_FRACTION_BUCKET_SIZE * i - 1);
				String name = GREATER_THAN_OR_EQUAL_TO +
						(COVERAGE_FRACTION_BUCKET_SIZE * i) + "% of the targeted region has coverage at least " + minCoverage;
				// An empty distribution gives 0 instead of 0/0.
				double percentage = total == 0 ? 0 : 100.0 * count / total;
				targetsCoveredRows.add(List.of(name, count, percentage));
			}

			fractionOfTargetsCoveredTable.addReportElement(ReportStructuredTableElement.builder(TargetRegionStatisticsReportIdentifiers.TARGETS_COVERED_FRACTION, targetsCoveredRows)
					.withColumnNames(targetsCoveredColumnNames)
					.withColumnIdentifiers(targetsCoveredColumnIdentifiers)
					.withNullRepresentation("-")
					.withNaNRepresentation("-")
					.build());
		}

		// Section order is summary, fraction table, fraction graph, coverage graph, minimum
		// coverage table and then the optional gene section, even though the coverage graph was
		// built earlier.
		result.addReportElement(summary);

		result.addReportElement(fractionOfTargetsCoveredTable);

		ReportCompositeElement fractionCoveredGraph = new ReportCompositeElement();
		fractionCoveredGraph.setCaption("Fractions of targets with coverage at least " + minCoverage);

		{
			// Plots the percentage distribution; if it is empty, createHistogram inserts a 0 into
			// it first.
			Plot fractionsCoveredPlot = createHistogram(percentageOfAmpliconCoveredDistribution, "Fractions of targets with coverage at least " + minCoverage,
					"fraction of target covered", "count");
			fractionCoveredGraph.addReportElement(new ReportGraphicsElement(fractionsCoveredPlot));
		}

		result.addReportElement(fractionCoveredGraph);

		ReportCompositeElement minimumCoverageTable = new ReportCompositeElement();
		minimumCoverageTable.setCaption(MINIMUM_COVERAGE_OF_TARGET_REGIONS);

		{
			List<String> minimumCoverageColumnNames = List.of("Coverage (x)", "%");
			List<List<Object>> minimumCoverageRows = new ArrayList<>(boundaries.length);

			// One row per configured boundary, in the order given to the constructor.
			for (int i : boundaries) {
				Integer boundary = i;
				//Compute fraction of positions which are equal to or above the coverage for this boundary
				Double coverageFractionStrictlyBelowBoundary = allAmpliconsDistribution.getCummulativeFraction(boundary - 1);
				Double coverageFractionEqualOrAboveBoundary = (coverageFractionStrictlyBelowBoundary == null ? null : 1.0
						- coverageFractionStrictlyBelowBoundary);
				// format
				double coveragePercentEqualOrAboveBoundary = (cummulativeCount == 0 || coverageFractionEqualOrAboveBoundary == null) ? 0
						: 100.0 * coverageFractionEqualOrAboveBoundary;

				minimumCoverageRows.add(List.of(boundary, coveragePercentEqualOrAboveBoundary));
			}
			List<ReportTableColumnIdentifier> minimumCoverageColumnIdentifiers = List.of(TargetRegionStatisticsReportIdentifiers.COVERAGE, TargetRegionStatisticsReportIdentifiers.PERCENTAGE);
			minimumCoverageTable.addReportElement(ReportStructuredTableElement.builder(TargetRegionStatisticsReportIdentifiers.MINIMUM_COVERAGE, minimumCoverageRows)
					.withColumnNames(minimumCoverageColumnNames)
					.withColumnIdentifiers(minimumCoverageColumnIdentifiers)
					.withNullRepresentation("-")
					.withNaNRepresentation("-")
					.build());
		}

		// The coverage graph and minimum coverage table are placed after the fraction sections.
		result.addReportElement(graph);
		result.addReportElement(minimumCoverageTable);

		// genes section is set outside of calculator, so check before adding
		if ((genesCoveragesSection != null)) {
			result.addReportElement(genesCoveragesSection);
		}

		return result;
	}

	/**
	 * Puts the fold-of-mean table first and the matching plot below it in one section.
	 */
	private ReportElement createMeanCoverageTable() {
		ReportCompositeElement coverageMean = new ReportCompositeElement();
		coverageMean.setCaption(COVERAGE_PER_MEAN);
		coverageMean.addReportElement(createCoveragePerMeanTable());
		coverageMean.addReportElement(createCoveragePerMeanPlot());

		return coverageMean;
	}

	/**
	 * Produce base coverage per mean table.
	 *
	 * @return the base coverage per mean table.
	 */
	private ReportElement createCoveragePerMeanTable() {
		// Read after createCoverageInfo, so if that section already inserted a 0 into an empty
		// distribution, the count is 1 and the mean is 0 here.
		long cummulativeCount = allAmpliconsDistribution.getCummulativeCount();
		double mean = cummulativeCount == 0 ? 0.0 : allAmpliconsDistribution.getAverage(); // if no coverage, then the mean is NaN
		List<String> columnNames = List.of("Fold coverage of mean (x)", "Percentage of bases covered (%)");
		List<ReportTableColumnIdentifier> columnIdentifiers = List.of(TargetRegionStatisticsReportIdentifiers.COVERAGE, TargetRegionStatisticsReportIdentifiers.PERCENTAGE);
		List<List<Object>> rows = new ArrayList<>(BOUNDERIES_MEAN.length);
		List<ReportTableRowIdentifier> rowIdentifiers = new ArrayList<>(BOUNDERIES_MEAN.length);
		for (double boundaryMean : BOUNDERIES_MEAN) {
			// The threshold is a fraction of the mean; with a mean of 50 and fold 0.3 it is 15.0.
			double boundary = boundaryMean * mean;
			// if no coverage, the mean is NaN; formatted value is 0.0
			double perc = cummulativeCount == 0 ? 0 : (1.0 - allAmpliconsDistribution.getCummulativeFraction((long)boundary)) * 100.0;
			rows.add(List.of(boundaryMean, perc));
			// Each fold value maps to its own row identifier.
			rowIdentifiers.add(TargetRegionStatisticsReportIdentifiers.getCoveragePerMeanRowIdentifier(boundaryMean));
		}
		ReportCompositeElement result = new ReportCompositeElement();
		result.addReportElement(ReportStructuredTableElement.builder(TargetRegionStatisticsReportIdentifiers.BASE_COVERAGE, rows)
				.withColumnNames(columnNames)
				.withColumnIdentifiers(columnIdentifiers)
				.withRowIdentifiers(rowIdentifiers)
				.withNullRepresentation("-")
				.withNaNRepresentation("-")
				.build());
		result.setCaption("Base coverage ");
		return result;
	}

	private ReportElement createCoveragePerMeanPlot() {
		String caption = "Base coverage plot";
		double[] xdata = BOUNDERIES_MEAN_PLOT;
		double[] ydata = new double[BOUNDERIES_MEAN_PLOT.length];
		String[] xlabels = new String[BOUNDERIES_MEAN_PLOT.length];
		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMaximumFractionDigits(1);
		formatter.setMinimumFractionDigits(1);
		// There is no empty-distribution guard here, unlike in the table.
		double mean = allAmpliconsDistribution.getAverage(); // if no coverage, then the mean is NaN
		for (int i = 0; i < BOUNDERIES_MEAN_PLOT.length; i++) {
			// The same formula as the table, evaluated at the 20 plot folds from 0.05 to 1.0.
			double boundary = BOUNDERIES_MEAN_PLOT[i] * mean;
			// if no coverage, the mean is NaN; formatted value is NaN
			double perc = (1.0 - allAmpliconsDistribution.getCummulativeFraction((long)boundary)) * 100.0;
			ydata[i] = perc;
			// The label uses exactly one fraction digit in the default locale, followed by "x";
			// for example, 0.5 becomes "0.5x".
			xlabels[i] = formatter.format(BOUNDERIES_MEAN_PLOT[i]) + "x";
		}
		// Associates each fold value with its percentage and its text label.
		DataSeries ds = new AssociativeDataSeries("Base coverage plot", "Fold coverage of mean", "% of bases covered", 
				xdata, ydata, xlabels);
		FunctionPlot plot = new FunctionPlotImpl("Base coverage plot");
		// Setup sits between startNoUndoBlock and endNoUndoBlock, the same bracket used for every
		// plot in this class.
		plot.startNoUndoBlock();
		plot.setName("Base coverage plot");
		plot.addData(ds);
		// Links the plot to the active algo in its history.
		HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot, algo);
		plot.addHistory(entry);
		plot.setHistogram(false);		
		plot.endNoUndoBlock();

		ReportCompositeElement result = new ReportCompositeElement();
		result.setCaption("Base coverage plot");
		result.addReportElement(new ReportGraphicsElement(plot));
		return result;
	}

	private ReportElement createPositionCoveragePlot() {
		// The *Average arrays read below hold stale values unless they are recalculated first.
		calcAverage();
		ReportCompositeElement result = new ReportCompositeElement();
		String caption = MEAN_PER_TARGET_CAPTION;
		result.setCaption(MEAN_PER_TARGET_CAPTION);

		// The notice precedes all three plots because positions of targets crossing the origin
		// feed the same arrays.
		if(targetCrossingOrigin) {
			result.addReportElement(new ReportTextElement("The target regions track contains regions crossing the origin. " +
					"The targeted region positions below may not be accurate."));
		}

		ReportCompositeElement normalizePlot = new ReportCompositeElement();
		normalizePlot.setCaption("Mean coverage on relative target region position");
		FunctionPlot plot1 = new FunctionPlotImpl("Mean coverage per target");
		plot1.startNoUndoBlock();
		plot1.setName("Mean coverage per target");
		String xaxis1 = "Targeted region position (%)";
		// Every plot gets forward, reverse and total series; here x starts at 0 with step 1,
		// covering slots 0 to 99 of the normalised arrays.
		plot1.addData(createCoveragePlotDataserie(normalizedForwardCoverageAverage, xaxis1, "forward", 0));
		plot1.addData(createCoveragePlotDataserie(normalizedReverseCoverageAverage, xaxis1, "reverse", 0));
		plot1.addData(createCoveragePlotDataserie(normalizedCoverageAverage, xaxis1, "total", 0));
		plot1.setHistogram(false);
		// The y axis starts at zero and extends to a rounded bound above the largest value among
		// the three series.
		AxisRange yRange1 = AxisRange.createNiceBoundaryZeroStartNonEmptyRange(plot1.getGlobalMaxY());
		plot1.setAxisPropertiesY
		(PlotAxisProperties.begin().
				preferredRange( yRange1 ).
				finish());
		HistoryEntry entry1 = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot1, algo);
		plot1.addHistory(entry1);
		plot1.endNoUndoBlock();
		normalizePlot.addReportElement(new ReportGraphicsElement(TargetRegionStatisticsReportIdentifiers.RELATIVE_MEAN_COVERAGE, plot1));

		ReportCompositeElement startPlot = new ReportCompositeElement();
		startPlot.setCaption("Mean coverage on start of target region");
		FunctionPlot plot2 = new FunctionPlotImpl("Mean coverage per target");
		plot2.startNoUndoBlock();
		plot2.setName("Mean coverage per target");
		String xaxis2 = "Targeted region position (bp)";
		// Start-of-target averages also begin at x = 0, one slot per base from the target start.
		plot2.addData(createCoveragePlotDataserie(startForwardCoverageAverage, xaxis2, "forward", 0));
		plot2.addData(createCoveragePlotDataserie(startReverseCoverageAverage, xaxis2, "reverse", 0));
		plot2.addData(createCoveragePlotDataserie(startCoverageAverage, xaxis2, "total", 0));
		plot2.setHistogram(false);
		AxisRange yRange2 = AxisRange.createNiceBoundaryZeroStartNonEmptyRange(plot2.getGlobalMaxY());
		plot2.setAxisPropertiesY
		(PlotAxisProperties.begin().
				preferredRange( yRange2 ).
				finish());
		HistoryEntry entry2 = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot1, algo);
		plot2.addHistory(entry2);
		plot2.endNoUndoBlock();
		startPlot.addReportElement(new ReportGraphicsElement(plot2));

		ReportCompositeElement endPlot = new ReportCompositeElement();
		endPlot.setCaption("Mean coverage on end of target region");
		FunctionPlot plot3 = new FunctionPlotImpl("Mean coverage per target");
		plot3.startNoUndoBlock();
		plot3.setName("Mean coverage per target");
		String xaxis3 = "Targeted region position (bp)";
		// Starting x at -100 places slot 99, where addArrayAtEnd puts each amplicon's final value,
		// at x = -1; slot 97 appears at x = -3.
		plot3.addData(createCoveragePlotDataserie(endForwardCoverageAverage, xaxis3, "forward", -100));
		plot3.addData(createCoveragePlotDataserie(endReverseCoverageAverage, xaxis3, "reverse", -100));
		plot3.addData(createCoveragePlotDataserie(endCoverageAverage, xaxis3, "total", -100));
		plot3.setHistogram(false);
		AxisRange yRange3 = AxisRange.createNiceBoundaryZeroStartNonEmptyRange(plot3.getGlobalMaxY());
		plot3.setAxisPropertiesY
		(PlotAxisProperties.begin().
				preferredRange( yRange3 ).
				finish());
		HistoryEntry entry3 = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot1, algo);
		plot3.addHistory(entry3);
		plot3.endNoUndoBlock();
		endPlot.addReportElement(new ReportGraphicsElement(plot3));

		result.addReportElement(normalizePlot);
		result.addReportElement(startPlot);
		result.addReportElement(endPlot);
		return result;
	}

	private ReportElement createGCElement(){
		ReportCompositeElement gcplot = new ReportCompositeElement();
		gcplot.setCaption("Read count per GC%");
		String caption = "GC% plot";
		// The entries of all references are counted first so that the coordinate arrays can be
		// sized exactly.
		int size = 0;
		for (GCInfoList gcil : gcInfoLists){
			size += gcil.size();
		}
		// Without any amplicons, the section holds only a text element and no plot.
		if(size == 0){
			ReportElement element = new ReportStringElement("No information available");
			gcplot.addReportElement(element);
			return gcplot;
		}
		double[] xvalue = new double[size];
		double[] yvalue = new double[size];
		// Double.MIN_VALUE is the smallest positive double, so any count of at least 1 replaces it
		// as the maximum.
		double maxY = Double.MIN_VALUE;
		double minY = Double.MAX_VALUE;
		int i = 0;
		for (GCInfoList gcil : gcInfoLists){
			for(GCInfo gcInfo : gcil){
				// x is GC percent with one decimal, and y is the amplicon's read count.
				xvalue[i] = gcInfo.getGcPerc();
				yvalue[i] = gcInfo.count();
				if(yvalue[i] > maxY){
					maxY = yvalue[i];
				}
				if(yvalue[i] < minY){
					minY = yvalue[i];
				}															
				++i;
			}			
		}
		// Checked only when assertions are enabled; it confirms the second pass filled every slot
		// counted by the first.
		assert i == size : "Size " + size + " i " + i;
		// The x axis is fixed to 0 to 100 GC% whatever the data.
		AxisRange xRange = AxisRange.createRange(0.0, 100.0);
		// Pads the y range by 10% on each side; counts from 100 to 500 give 90 to 550 before nice
		// rounding.
		AxisRange yRange = AxisRange.createNiceBoundaryNonEmptyRange(minY*0.9, maxY*1.1);
		// Compresses the points onto a 1000 by 1000 grid within the given ranges, so the plotted
		// series can be shorter than the input.
		DataSeries data = new DataSeries("Number of reads against GC%", "GC%", "Number of reads", xvalue, yvalue).
				createCompressed( 1000, 1000, xRange, yRange );
		// One name slot per compressed point, all left null.
		String [] names = new String[data.getLength()];
		MAScatterPlot plot = new MAScatterPlot("GC% plot" );
		plot.startNoUndoBlock();
		plot.setName("GC% plot");
		plot.addData(data);
		plot.setDataPointNames( names );
		plot.setAxisPropertiesX( PlotAxisProperties.begin().
				preferredRange( xRange ).
				finish() );
		plot.setAxisPropertiesY( PlotAxisProperties.begin().
				preferredRange( yRange ).
				finish() );
		HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot, algo);
		plot.addHistory(entry);
		plot.endNoUndoBlock();
		
		ReportCompositeElement result = new ReportCompositeElement();
		result.setCaption("GC% plot");
		result.addReportElement(new ReportGraphicsElement(plot));
		gcplot.addReportElement(result);
		return gcplot;
	}

	/**
	 * Converts the integer averages to doubles and places them at xstart, xstart+1 and onward; a
	 * 100-slot array with xstart 0 spans x 0 to 99.
	 */
	private DataSeries createCoveragePlotDataserie(int[] array, String xaxis, String caption, int xstart){
		int len = array.length;
		double[] ydata = new double[len];
		for(int x = 0; x < len; ++x){
			ydata[x] = array[x];
		}
		AssociativeDataSeries ads = new AssociativeDataSeries(caption, xaxis, "Mean coverage", xstart, 1.0, ydata, null, null);
		return ads;
	}
	
	private ReportElement createBackgroundInfo() {
		// report sections consisting of distribution plot and table
		ReportCompositeElement result = new ReportCompositeElement();
		// The read overview comes before the base overview, and the length histograms follow them.
		result.addReportElement(createTargetRegionReadOverview());
		result.addReportElement(createTargetRegionBaseOverview());
		result.setCaption("Targeted region overview");

		ReportCompositeElement ampliconGraph = new ReportCompositeElement();
		Plot plot = createHistogram(ampliconsLengthDistribution, "Distribution of target region length",
				"bp", "Number of regions");
		// The length section gets its caption and graphs only when a plot was produced.
		if( plot != null ) {
			ampliconGraph.setCaption("Distribution of target region length");
			ampliconGraph.addReportElement(new ReportGraphicsElement(plot));

			Plot subplot = createLowerTailHistogram(ampliconsLengthDistribution,
					"Distribution of target region length",
					"bp", "Number of regions" );
			if(subplot != null){
				ampliconGraph.addReportElement(new ReportGraphicsElement(subplot));
			}
		}
		result.addReportElement(ampliconGraph);
		return result;
	}

	private ReportStructuredTableElement createTargetRegionBaseOverview() {
		// Capacity allows one row per reference plus the optional Total row.
		List<List<Object>> rows = new ArrayList<>(clusterSummaries.length + 1);
		List<ReportTableRowIdentifier> rowIdentifiers = new ArrayList<>();
		long grandTotalAmpliconBases = 0;
		long grandTotalClusterBases = 0;
		long grandTotalAmpliconBasesFiltered = 0;
		long grandTotalClusterBasesFiltered = 0;

		// Totals are always summed over all references; only the per-reference rows depend on this
		// limit.
		boolean reportCluster = (clusterSummaries.length <= MAX_REPORTED_CLUSTERS);

		for (int i = 0; i < clusterSummaries.length; i++) {
			// Both entries are dereferenced below, so an index that never received
			// addClusterSummary fails with a NullPointerException.
			ClusterSummary cs = clusterSummaries[i];
			ClusterSummary filteredCS = filteredClusterSummaries[i];

			if(reportCluster) {
				rows.add(getClusterBaseSummary(cs, filteredCS));
				rowIdentifiers.add(new ReportTableRowIdentifier(cs.name()));
			}
			grandTotalAmpliconBases += cs.getBasesInAmplicon();
			grandTotalClusterBases += cs.getBasesInTotal();
			grandTotalAmpliconBasesFiltered += filteredCS.getBasesInAmplicon();
			grandTotalClusterBasesFiltered += filteredCS.getBasesInTotal();
		}

		// total row when there is more than one reference
		if (clusterSummaries.length > 1) {
			// The Total row is "Total", then the unfiltered total/in-target/specificity triple,
			// then the filtered triple, matching the seven columns.
			rows.add(
					concatClusterSummaries("Total",
							getClusterSummary(grandTotalClusterBases, grandTotalAmpliconBases),
							getClusterSummary(grandTotalClusterBasesFiltered, grandTotalAmpliconBasesFiltered)));
			rowIdentifiers.add(TargetRegionStatisticsReportIdentifiers.TOTAL);
		}

		List<String> columnNames = List.of("Reference",
				"Total mapped bases",
				"Mapped bases in targeted region",
				"Specificity (%)",
				"Total mapped bases excl ignored",
				"Mapped bases in targeted region excl ignored",
				"Specificity excl ignored (%)");
		List<ReportTableColumnIdentifier> columnIdentifiers = List.of(TargetRegionStatisticsReportIdentifiers.REFERENCE,
				TargetRegionStatisticsReportIdentifiers.TOTAL_MAPPED,
				TargetRegionStatisticsReportIdentifiers.MAPPED_IN_TARGETED_REGION,
				TargetRegionStatisticsReportIdentifiers.SPECIFICITY_BASES,
				TargetRegionStatisticsReportIdentifiers.TOTAL_MAPPED_EXCL_IGNORED,
				TargetRegionStatisticsReportIdentifiers.MAPPED_IN_TARGETED_REGION_EXCL_IGNORED,
				TargetRegionStatisticsReportIdentifiers.SPECIFICITY_BASES_EXCL_IGNORED);
		// Null cells, such as the specificity of an empty reference, appear as "-".
		return ReportStructuredTableElement.builder(TargetRegionStatisticsReportIdentifiers.TARGET_REGION_BASE_OVERVIEW, rows)
				.withColumnNames(columnNames)
				.withColumnIdentifiers(columnIdentifiers)
				.withRowIdentifiers(rowIdentifiers)
				.withNullRepresentation("-")
				.build();
	}

	/**
	 * Builds a seven-cell row: reference name, the unfiltered base triple and the filtered base
	 * triple.
	 */
	private List<Object> getClusterBaseSummary(ClusterSummary cs, ClusterSummary filteredCS) {
		return concatClusterSummaries(cs.name(), getClusterBaseSummary(cs), getClusterBaseSummary(filteredCS));
	}

	private List<Object> getClusterBaseSummary(ClusterSummary cs) {
		return getClusterSummary(cs.getBasesInTotal(), cs.getBasesInAmplicon());
	}

	/**
	 * Builds the same seven-cell layout as the base row, but from read counts.
	 */
	private List<Object> getClusterReadSummary(ClusterSummary cs, ClusterSummary filteredCS) {
		return concatClusterSummaries(cs.name(), getClusterReadSummary(cs), getClusterReadSummary(filteredCS));
	}

	private List<Object> getClusterReadSummary(ClusterSummary cs) {
		return getClusterSummary(cs.getReadsInTotal(), cs.getReadsInAmplicon());
	}

	/**
	 * Returns total, in-target count and specificity as a percentage; 250 of 1000 gives 25.0. When
	 * both are zero, specificity is the typed null shown as "-"; a zero total with a non-zero
	 * in-target count yields Infinity.
	 */
	List<Object> getClusterSummary(long total, long amplicon) {
		Object specificity;
		if (amplicon == 0 && total == 0) {
			specificity = NullType.DOUBLE;
		} else {
			specificity = 100.0 * amplicon / total;
		}
		return List.of(total, amplicon, specificity);
	}

	@SafeVarargs
	private static List<Object> concatClusterSummaries(String name, List<Object>... lists) {
		// Places the name first and then every element of the lists in argument order.
		return Stream.concat(Stream.of(name), Stream.of(lists).flatMap(Collection::stream)).collect(Collectors.toList());
	}

	/**
	 * Mirrors createTargetRegionBaseOverview with read counts in place of base counts and
	 * read-specificity column identifiers.
	 */
	private ReportStructuredTableElement createTargetRegionReadOverview() {
		List<List<Object>> rows = new ArrayList<>(clusterSummaries.length + 1);
		List<ReportTableRowIdentifier> rowIdentifiers = new ArrayList<>();
		long grandTotalAmpliconReads = 0;
		long grandTotalClusterReads = 0;
		long grandTotalAmpliconReadsFiltered = 0;
		long grandTotalClusterReadsFiltered = 0;

		// Per-reference rows are kept only up to MAX_REPORTED_CLUSTERS references, while the
		// totals below always use all of them.
		boolean reportCluster = (clusterSummaries.length <= MAX_REPORTED_CLUSTERS);

		for (int i=0; i<clusterSummaries.length; i++) {
			ClusterSummary cs = clusterSummaries[i];
			ClusterSummary filteredCS = filteredClusterSummaries[i];

			if(reportCluster) {
				rows.add(getClusterReadSummary(cs, filteredCS));
				rowIdentifiers.add(new ReportTableRowIdentifier(cs.name()));
			}
			grandTotalAmpliconReads += cs.getReadsInAmplicon();
			grandTotalClusterReads += cs.getReadsInTotal();
			grandTotalAmpliconReadsFiltered += filteredCS.getReadsInAmplicon();
			grandTotalClusterReadsFiltered += filteredCS.getReadsInTotal();
		}

		// total row when there is more than one reference
		if (clusterSummaries.length > 1) {
			rows.add(
					concatClusterSummaries("Total",
							getClusterSummary(grandTotalClusterReads, grandTotalAmpliconReads),
							getClusterSummary(grandTotalClusterReadsFiltered, grandTotalAmpliconReadsFiltered)));
			rowIdentifiers.add(TargetRegionStatisticsReportIdentifiers.TOTAL);
		}

		List<String> columnNames = List.of("Reference",
				"Total mapped reads",
				"Mapped reads in targeted region",
				"Specificity (%)",
				"Total mapped reads excl ignored",
				"Mapped reads in targeted region excl ignored",
				"Specificity excl ignored (%)");
		List<ReportTableColumnIdentifier> columnIdentifiers = List.of(TargetRegionStatisticsReportIdentifiers.REFERENCE,
				TargetRegionStatisticsReportIdentifiers.TOTAL_MAPPED,
				TargetRegionStatisticsReportIdentifiers.MAPPED_IN_TARGETED_REGION,
				TargetRegionStatisticsReportIdentifiers.SPECIFICITY_READS,
				TargetRegionStatisticsReportIdentifiers.TOTAL_MAPPED_EXCL_IGNORED,
				TargetRegionStatisticsReportIdentifiers.MAPPED_IN_TARGETED_REGION_EXCL_IGNORED,
				TargetRegionStatisticsReportIdentifiers.SPECIFICITY_READS_EXCL_IGNORED);

		return ReportStructuredTableElement.builder(TargetRegionStatisticsReportIdentifiers.TARGET_REGION_READ_OVERVIEW, rows)
				.withColumnNames(columnNames)
				.withColumnIdentifiers(columnIdentifiers)
				.withRowIdentifiers(rowIdentifiers)
				.withNullRepresentation("-")
				.build();
	}

	
	/**
	 * An empty distribution gets a single 0 so that the histogram has a value. This changes the
	 * field passed in, and later sections and the sample report see that entry.
	 */
	private Plot createHistogram(FrequencyDistribution fd, String title, String xaxis, String yaxis) {
		if(fd.isEmpty()) {
			fd.add(0L);
		}
		
		Plot plot = HistogramCalculatorTools.createHistogram(fd, title, xaxis, yaxis);
		plot.startNoUndoBlock();
		
		HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot, algo);
		plot.addHistory(entry);
		plot.endNoUndoBlock();
		return plot;
	}

	/**
	 * Applies the same empty-distribution insertion as createHistogram; the tools method may
	 * return null, which callers check before adding the plot.
	 */
	private Plot createLowerTailHistogram(FrequencyDistribution fd, String title, String xaxis, String yaxis){
		if(fd.isEmpty()) {
			fd.add(0L);
		}

		Plot plot = HistogramCalculatorTools.createLowerTailHistogram(fd, title, xaxis, yaxis);

		if( plot != null ) {
			plot.startNoUndoBlock();
			HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot, algo);
			plot.addHistory(entry);
			plot.endNoUndoBlock();
		}

		return plot;
	}
	
	/**
	 * Holds one amplicon's GC content, read count and name for the GC plot and the sample report.
	 */
	private static class GCInfo{
		
		final int gc; // gcPerc * 10
		final int c;
		final String name;
		
		public GCInfo(double gcRatio, long count, String name){
			// Stores GC in tenths of a percent with truncation: a ratio of 0.4567 becomes 456,
			// read back as 45.6.
			this.gc = (int)(gcRatio*1000);
			// Narrows the read count to int, so counts above Integer.MAX_VALUE wrap around.
			this.c = (int) count;
			this.name = name;
		}	
		
		public double getGcPerc(){
			return (gc/10.0);
		}
		
		public int count(){
			return c;
		}
		
		public String name() {
			return name;
		}
		
	}

	private SampleReport createsSampleReport(){
		// The positional averages are refreshed before the report data is gathered, although the
		// stored items below are the raw sums and read counts.
		calcAverage();
		SampleReportFactory srf = FactoryManager.getInstance().getSampleReportFactory();
		// The statistics factory is kept in the field sf and supplies the indexed counters below.
		sf = FactoryManager.getInstance().getStatisticsFactory();

		SampleReportBuilder reportBuilder = srf.createReportBuilder();

		DataItemsBuilder dataItemsBuilder = reportBuilder.createDataItemsBuilder();
		Map<String, String> metadata = new HashMap<String, String>();

		// All typed data goes into one target under the key "sampleId" with empty metadata.
		Target<SampleReportTypedData> typedDataTarget = dataItemsBuilder.createTypedDataTarget("sampleId", metadata);
		// add data to typed data target
		// allAmpliconsDistribution
		IndexedCounter counter = sf.createIndexedCounter();
		counter.addAll(allAmpliconsDistribution);
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_ALL_AMPLICONS_DISTRIBUTION,
				srf.createIndexedCountsItem(srf.createPositionAxis("coverage", "Coverage", ""), 
						srf.createCountAxis("numberofpositions", "number of positions", ""),
						counter.finish())));

		// ampliconsLengthDistribution
		counter = sf.createIndexedCounter();
		counter.addAll(ampliconsLengthDistribution);
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_AMPLICON_LENGTH_DISTRIBUTION, 
				srf.createIndexedCountsItem(srf.createPositionAxis("bp", "bp", ""), 
						srf.createCountAxis("numberofregions", "Number of regions", ""),
						counter.finish())));

		// percentageOfAmpliconCoveredDistribution
		counter = sf.createIndexedCounter();
		counter.addAll(percentageOfAmpliconCoveredDistribution);
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_PERCENTAGE_AMPLICONS_LENGTH_DISTRIBUTION,
				srf.createIndexedCountsItem(srf.createPositionAxis("fractionoftargetcovered", "fraction of target covered", ""), 
						srf.createCountAxis("count", "count", ""),
						counter.finish())));

		List<com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClusterSummary> summaryList = CreateList.of();
		// Converts each per-reference summary to the sample-report type; a null entry would throw
		// here.
		for(ClusterSummary summary : clusterSummaries){
			com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClusterSummary clusterSummary =
					new ClusterSummaryImpl
					(summary.name(),
							summary.getReadsInTotal(),
							summary.getReadsInAmplicon(),
							summary.getBasesInTotal(),
							summary.getBasesInAmplicon());
			summaryList.add(clusterSummary);
		}
		// clusterSummaries
		typedDataTarget.put(srf.createClusterSummaryTypedData(ReportItemTypeRegistry.TARGET_REGION_CLUSTER_SUMMARY, summaryList));
		
		List<com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClusterSummary> filteredSummaryList = CreateList.of();
		for(ClusterSummary summary : filteredClusterSummaries){
			com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClusterSummary clusterSummary =
					new ClusterSummaryImpl
					(summary.name(),
					summary.getReadsInTotal(),
					summary.getReadsInAmplicon(),
					summary.getBasesInTotal(),
					summary.getBasesInAmplicon());
			filteredSummaryList.add(clusterSummary);
		}
		//filteredClusterSummaries
		typedDataTarget.put(srf.createClusterSummaryTypedData(ReportItemTypeRegistry.TARGET_REGION_FILTERED_CLUSTER_SUMMARY, filteredSummaryList));
		
		// minCoverage
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_MIN_COVERAGE, minCoverage));

		// belowCoverageThresholdAmplicons
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_BELOW_COVERAGE_THRESHOLD_AMPLICONS, belowCoverageThresholdAmplicons));

		// belowCoverageThresholdAmpliconsLength
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_BELOW_COVERAGE_THRESHOLD_AMPLICONS_LENGTH, belowCoverageThresholdAmpliconsLength));

		// allAmpliconsLength
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_ALL_AMPLICONS_LENGTH, allAmpliconsLength));
		
		// boundaries
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_BOUNDARIES, boundaries));
		
		// startCoverage
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_START_COVERAGE, startCoverage));

		// startForwardCoverage
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_START_FORWARD_COVERAGE, startForwardCoverage));

		// startReverseCoverage
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_START_REVERSE_COVERAGE, startReverseCoverage));

		// startReads
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_START_READS, startReads));

		// startForwardReads
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_START_FORWARD_READS, startForwardReads));

		// startReverseReads
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_START_REVERSE_READS, startReverseReads));
		
		// endCoverage
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_END_COVERAGE, endCoverage));
		
		// endForwardCoverage
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_END_FORWARD_COVERAGE, endForwardCoverage));
		
		// endReverseCoverage
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_END_REVERSE_COVERAGE, endReverseCoverage));
		
		// endReads
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_END_READS, endReads));
		
		// endForwardReads
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_END_FORWARD_READS, endForwardReads));
		
		// endReverseReads
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_END_REVERSE_READS, endReverseReads));
		
		// normalizedCoverage
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_NORMALIZED_COVERAGE, normalizedCoverage));
		
		// normalizedForwardCoverage
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_NORMALIZED_FORWARD_COVERAGE, normalizedForwardCoverage));
		
		// normalizedReverseCoverage
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_NORMALIZED_REVERSE_COVERAGE, normalizedReverseCoverage));
		
		// normalizedReads
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_NORMALIZED_READS, normalizedReads));
		
		// normalizedForwardReads
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_NORMALIZED_FORWARD_READS, normalizedForwardReads));
		
		// normalizedReverseReads
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.TARGET_REGION_NORMALIZED_REVERSE_READS, normalizedReverseReads));
		
		// GCInfo
		List<SampleReportGCInfo> infoList = CreateList.of();
		// GC entries are flattened in reference order, then in the order the amplicons were added.
		for(GCInfoList gcil : gcInfoLists){
			for(GCInfo info : gcil){
				infoList.add(new SampleReportGCInfoImpl(info.name(), info.count(), info.getGcPerc()));
			}
		}
		typedDataTarget.put(srf.createTypedData(ReportItemTypeRegistry.SAMPLE_REPORT_GCINFO, infoList));

		// Builds the section tree Target regions > Target region statistics > its subsections;
		// each paragraph names a presenter key and the data items it reads.
		SectionBuilder sectionBuilder = reportBuilder.createSectionBuilder("Target regions", "");

		PresenterParameters parameters = new PresenterParametersImpl();

		SectionBuilder targetRegionStatisticsSection = sectionBuilder.addSection("Target region statistics", "Information from the target region algo");
		SectionBuilder targetRegionSection = targetRegionStatisticsSection.addSection("Target Region", "");
		SectionBuilder targetRegionSummarySection = targetRegionSection.addSection("Summary", "");

		List<GroupDefinition> groupDefinitions = CreateList.of();
		groupDefinitions.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_ALL_AMPLICONS_DISTRIBUTION));
		groupDefinitions.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_ALL_AMPLICONS_LENGTH));
		groupDefinitions.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_BELOW_COVERAGE_THRESHOLD_AMPLICONS_LENGTH));
		groupDefinitions.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_BELOW_COVERAGE_THRESHOLD_AMPLICONS));
		groupDefinitions.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_AMPLICON_LENGTH_DISTRIBUTION));
		groupDefinitions.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_MIN_COVERAGE));

		// The summary paragraph needs the coverage distribution, total and low-coverage lengths,
		// the low-coverage amplicon count, the length distribution and minCoverage.
		Paragraph item = new ParagraphImpl(groupDefinitions, "TargetRegionSummary", parameters);
		targetRegionSummarySection.addParagraph(item);

		List<GroupDefinition> groupDefinitionsFraction = CreateList.of();
		groupDefinitionsFraction.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_MIN_COVERAGE));
		groupDefinitionsFraction.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_PERCENTAGE_AMPLICONS_LENGTH_DISTRIBUTION));
		item = new ParagraphImpl(groupDefinitionsFraction, "TargetRegionFractionOfTarget", parameters);
		SectionBuilder targetRegionFractionSection = targetRegionSection.addSection("Fraction of targets with coverage at least " + minCoverage, "");
		targetRegionFractionSection.addParagraph(item);
		// The table and graph paragraphs share one list of group definitions and differ only in
		// presenter key.
		item = new ParagraphImpl(groupDefinitionsFraction, "TargetRegionFractionOfTargetGraph", parameters);
		targetRegionFractionSection.addParagraph(item);

		SectionBuilder minCoverageSection = targetRegionSection.addSection(MINIMUM_COVERAGE_OF_TARGET_REGIONS, "");
		List<GroupDefinition> groupDefinitionsMinCoverage = CreateList.of();

		groupDefinitionsMinCoverage.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_BOUNDARIES));
		groupDefinitionsMinCoverage.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_ALL_AMPLICONS_DISTRIBUTION));
		item = new ParagraphImpl(groupDefinitionsMinCoverage, "TargetRegionMinCoverage", parameters);
		minCoverageSection.addParagraph(item);
		
		SectionBuilder coverageOfPositions = targetRegionSection.addSection("Coverage of target region positions", "");
		List<GroupDefinition> definitionCoveragePositions = CreateList.of();
		definitionCoveragePositions.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_ALL_AMPLICONS_DISTRIBUTION));
		item = new ParagraphImpl(definitionCoveragePositions, "TargetRegionCoverageOfTargetRegionPositions", parameters);
		coverageOfPositions.addParagraph(item);
		
		SectionBuilder targetOverveiwSection = targetRegionStatisticsSection.addSection("Targeted region overview", "");
		List<GroupDefinition> groupDefinitionsReadOverview = CreateList.of();
		groupDefinitionsReadOverview.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_CLUSTER_SUMMARY));
		groupDefinitionsReadOverview.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_FILTERED_CLUSTER_SUMMARY));
		item = new ParagraphImpl(groupDefinitionsReadOverview, "TargetRegionReadOverview", parameters);
		targetOverveiwSection.addParagraph(item);

		// The base overview reuses the read overview's cluster summary definitions, because both
		// come from the same summaries.
		item = new ParagraphImpl(groupDefinitionsReadOverview, "TargetRegionBaseOverview", parameters);
		targetOverveiwSection.addParagraph(item);
		
		SectionBuilder distLengthSectio = targetOverveiwSection.addSection("Distribution of target region length", "");
		List<GroupDefinition> groupDefinitionsDistLength = CreateList.of();
		groupDefinitionsDistLength.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_AMPLICON_LENGTH_DISTRIBUTION));
		item = new ParagraphImpl(groupDefinitionsDistLength, "TargetRegionDistributionOfTargetRegionLength", parameters);
		distLengthSectio.addParagraph(item);
		
		SectionBuilder baseToMeanSection = targetRegionStatisticsSection.addSection(COVERAGE_PER_MEAN, "");
		SectionBuilder baseCoverageSection = baseToMeanSection.addSection("Base coverage", "");
		List<GroupDefinition> groupDefinitionsBaseCoverage = CreateList.of();
		groupDefinitionsBaseCoverage.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_ALL_AMPLICONS_DISTRIBUTION));
		item = new ParagraphImpl(groupDefinitionsBaseCoverage, "TargetRegionBaseCoverage", parameters);
		baseCoverageSection.addParagraph(item);
		
		SectionBuilder baseCoveragePlotSection = baseToMeanSection.addSection("Base coverage plot", "");
		// The base coverage plot reuses the table's definition list, which has only the coverage
		// distribution.
		item = new ParagraphImpl(groupDefinitionsBaseCoverage, "TargetRegionBaseCoveragePlot", parameters);
		baseCoveragePlotSection.addParagraph(item);
		
		SectionBuilder meanPerTargetSection = targetRegionStatisticsSection.addSection(MEAN_PER_TARGET_CAPTION, "");
		SectionBuilder onRelativeSection = meanPerTargetSection.addSection("Mean coverage on relative target region", "");
		List<GroupDefinition> groupDefinitionsMeanCoverageOnRelative = CreateList.of();
		groupDefinitionsMeanCoverageOnRelative.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_NORMALIZED_COVERAGE));
		groupDefinitionsMeanCoverageOnRelative.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_NORMALIZED_FORWARD_COVERAGE));
		groupDefinitionsMeanCoverageOnRelative.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_NORMALIZED_FORWARD_READS));
		groupDefinitionsMeanCoverageOnRelative.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_NORMALIZED_READS));
		groupDefinitionsMeanCoverageOnRelative.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_NORMALIZED_REVERSE_COVERAGE));
		groupDefinitionsMeanCoverageOnRelative.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_NORMALIZED_REVERSE_READS));
		item = new ParagraphImpl(groupDefinitionsMeanCoverageOnRelative, "TargetRegionMeanCoverageOnRelative", parameters);
		onRelativeSection.addParagraph(item);
		
		SectionBuilder ofStartSection = meanPerTargetSection.addSection("Mean coverage on start of target region", "");
		List<GroupDefinition> definitionOfMeanCoverageOnStart = CreateList.of();
		definitionOfMeanCoverageOnStart.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_START_COVERAGE));
		definitionOfMeanCoverageOnStart.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_START_FORWARD_COVERAGE));
		definitionOfMeanCoverageOnStart.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_START_FORWARD_READS));
		definitionOfMeanCoverageOnStart.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_START_READS));
		definitionOfMeanCoverageOnStart.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_START_REVERSE_COVERAGE));
		definitionOfMeanCoverageOnStart.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_START_REVERSE_READS));
		item = new ParagraphImpl(definitionOfMeanCoverageOnStart, "TargetRegionMeanCoverageOnStartOfRegion", parameters);
		ofStartSection.addParagraph(item);
		
		SectionBuilder onEndSection = meanPerTargetSection.addSection("Mean coverage on end of target region", "");
		List<GroupDefinition> definitionOfMeanCoverageOnEnd = CreateList.of();
		definitionOfMeanCoverageOnEnd.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_END_COVERAGE));
		definitionOfMeanCoverageOnEnd.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_END_FORWARD_COVERAGE));
		definitionOfMeanCoverageOnEnd.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_END_FORWARD_READS));
		definitionOfMeanCoverageOnEnd.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_END_READS));
		definitionOfMeanCoverageOnEnd.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_END_REVERSE_COVERAGE));
		definitionOfMeanCoverageOnEnd.add(new GroupDefinitionImpl(ReportItemTypeRegistry.TARGET_REGION_END_REVERSE_READS));
		item = new ParagraphImpl(definitionOfMeanCoverageOnEnd, "TargetRegionMeanCoverageOnEndOfRegion", parameters);
		onEndSection.addParagraph(item);
		
		List<GroupDefinition> definitionOfGCPlot = CreateList.of();
		definitionOfGCPlot.add(new GroupDefinitionImpl(ReportItemTypeRegistry.SAMPLE_REPORT_GCINFO));
		item = new ParagraphImpl(definitionOfGCPlot, "TargetRegionGCPlot", parameters);
		// The GC paragraph is attached to onEndSection, so it appears under the end-of-region
		// section.
		onEndSection.addParagraph(item);
		
		// Finalises the builder into the sample report passed to SimpleReport.
		return reportBuilder.done();
	}

	/**
	 * Read only in createCoverageInfo, so it must be set before the report elements are built.
	 */
	public void setOverlappingTargets(boolean b) {
		overlappingTargets = b;
	}
	
	/**
	 * Read only in createPositionCoveragePlot, so it must be set before the report elements are
	 * built.
	 */
	public void setTargetCrossingOrigin(boolean b) {
		targetCrossingOrigin = b;
	}

	/**
	 * Stored as given and appended at the end of the target regions section when it is non-null.
	 */
	public void setGeneCoverageSection(ReportCompositeElement genesCoveragesSection) {
		this.genesCoveragesSection = genesCoveragesSection;		
	}
}
