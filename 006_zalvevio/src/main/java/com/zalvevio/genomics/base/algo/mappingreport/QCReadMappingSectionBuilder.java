/*
 * Fills the QC read mapping section of a combined report with values taken from each sample's read
 * mapping report. A static block registers the builder for the resequencing report identifier, and
 * getSubsections yields one subsection per QCReadMappingSubsectionEnum constant, each described by
 * exactly one table or plot definition. For each sample and subsection, addValuesFromReport
 * dispatches on the constant to a helper that queries tables or plots of the sample's report and
 * writes values with the base class methods addRow, addValue, getAndAddValue or
 * addValuesForColumns. The reference summary, read summary and paired-read tables use nested enums
 * whose getValue reads report cells, with getOrFetchLong caching shared counts in a SharedState so
 * that several columns can reuse one lookup. determineMaxReadLength scans the reports for read
 * lengths, from the length distribution plot of a plain report or from the stored subsection of a
 * combined or sample report.
 */
package com.zalvevio.genomics.base.algo.mappingreport;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.clc.report.combine.CombinedReportTools;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderReadLength;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.combine.TableColumnValueType;
import com.zalvevio.api.clc.report.combine.support.PlotOrTableContents;
import com.zalvevio.api.clc.report.combine.support.SubsectionPlotContents;
import com.zalvevio.api.clc.report.combine.support.SubsectionPlotDefinition;
import com.zalvevio.api.clc.report.combine.support.SubsectionTableContents;
import com.zalvevio.api.clc.report.combine.support.SubsectionTableDefinition;
import com.zalvevio.api.clc.report.combine.support.TableColumnDefinitionWithGetValue;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.algo.mappingreport.QCMappingReportIdentifiers;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This section builder adds the contents of the QC read mapping report to a
 * combined report.
 */
public class QCReadMappingSectionBuilder extends SectionBuilderReadLength
{
	/**
	 * Prefix of every subsection key, because getSubSectionKey appends a dot and the constant's
	 * key to it, and also the key returned by getKey; changing it changes the key of this section
	 * and of all its subsections.
	 */
	private static final String KEY = "qiagen.gxwb.qc.read.mapping.section";

	/**
	 * Runs once, when the class is initialized, and registers the constructor as the factory for
	 * reports identified by REPORT_RESEQ; registerQCReadMappingSectionBuilder exists only to force
	 * that initialization.
	 */
	static
	{
		SectionBuilderRegistry.registerSectionBuilder(QCReadMappingSectionBuilder::new, QCMappingReportIdentifiers.REPORT_RESEQ);
	}

	/**
	 * Calling this method loads the class and thereby runs the static
	 * registration.
	 */
	static void registerQCReadMappingSectionBuilder()
	{

	}

	/**
	 * Constructs a section builder for the QC read mapping report algorithm.
	 *
	 * @param factoryInput section builder factory input
	 */
	public QCReadMappingSectionBuilder(SectionBuilderFactoryInput factoryInput)
	{
		// All setup is left to SectionBuilderReadLength; the only field this class declares is the
		// static KEY.
		super(factoryInput);
	}

	/**
	 * This algorithm handles report files from {@link MappingReportAlgo}.
	 */
	@Override
	public String getAlgoClassKey()
	{
		return MappingReportAlgo.ID;
	}

	/**
	 * Caption used for this section in combined reports.
	 */
	@Override
	public String getCaption()
	{
		return MappingReportAlgo.NAME_FOR_COMBINE_REPORT;
	}

	/**
	 * Key for the QC read mapping section builder.
	 */
	@Override
	public String getKey()
	{
		return KEY;
	}

	/**
	 * Finds the read length distribution, and uses it to determine the max read
	 * length.
	 *
	 * @see #determineMaxReadLengthFromCombinedReport
	 */
	@Override
	protected void determineMaxReadLength(Collection<? extends SampleIdentifier> sectionReports)
	{
		// Each report is handled by its identifier: a plain QC mapping report is read directly, a
		// combined or sample report is read through its stored subsection, and reports of any
		// other kind are skipped without effect.
		for (SampleIdentifier sectionReport : sectionReports)
		{
			Report report = sectionReport.getReport();
			ReportIdentifier identifier = report.getIdentifier();
			if (QCMappingReportIdentifiers.REPORT_RESEQ.equals(identifier))
			{
				// The distribution summary of the first series of the length plot goes to
				// updateReadMaxLength in the base class, which is the same data addMappedLength
				// later writes for this sample.
				List<Number> readLengthDistributionSummary = extractReadLengthDistributionSummary(report);
				updateReadMaxLength(readLengthDistributionSummary);
			}
			else if (CombinedReportTools.isCombinedOrSampleReport(identifier))
			{
				// In a combined or sample report the read lengths sit in the mapped length
				// distribution subsection, so that subsection is named as the source, and the full
				// subsection list from getSubsections is passed with it; the lookup runs inside
				// doWithCombineReportQuerying.
				QCReadMappingSubsection primeryReadLengthSection = new QCReadMappingSubsection(QCReadMappingSubsectionEnum.MAPPED_LENGTH_DISTRIBUTION);
				final List<? extends QCReadMappingSubsection> readLengthSubSections = getSubsections();
				doWithCombineReportQuerying(() -> determineMaxReadLengthFromCombinedReport(primeryReadLengthSection, readLengthSubSections, sectionReport, report));
			}
		}

	}

	/**
	 * Adds section values from live report.
	 *
	 * Only handles sections of the QCReadMappingSubsection class, all other
	 * sections will be empty. Determines correct plot or table and the plot or
	 * table is queried for actual values.
	 *
	 * @see #addRow
	 * @see #getAndAddValue
	 */
	@Override
	protected void addValuesFromReport(SampleIdentifier id, Section section)
	{
		// Sections that are not QCReadMappingSubsection instances fall through the pattern test,
		// and nothing is added for them.
		if (section instanceof QCReadMappingSubsection qcSection)
		{
			QCReadMappingSubsectionEnum s = qcSection.subsection;
			// Each constant picks one helper and the report identifier it reads; constants that
			// share a layout share a helper, e.g. NON_SPECIFIC and NON_PERFECT both use
			// addNonMatches with different tables, and INSERTION and DELETION both use
			// addDistribution with different plots.
			switch (s)
			{
				case REFERENCE_SUMMARY:
					addReferenceSummary(id);
					break;
				case REFERENCE_COVERAGE:
					addReferenceCoverage(id);
					break;
				case READ_SUMMARY:
					addReadSummary(id);
					break;
				case MAPPED_LENGTH_DISTRIBUTION:
					addMappedLength(id);
					break;
				case PAIRED:
					addPairedReads(id);
					break;
				case NON_SPECIFIC:
					addNonMatches(id, QCMappingReportIdentifiers.NON_SPECIFIC_MATCHES);
					break;
				case NON_PERFECT:
					addNonMatches(id, QCMappingReportIdentifiers.NON_PERFECT_MATCHES);
					break;
				case INSERTION:
					addDistribution(id, QCMappingReportIdentifiers.INSERTION_DISTRIBUTION);
					break;
				case DELETION:
					addDistribution(id, QCMappingReportIdentifiers.DELETION_DISTRIBUTION);
					break;
				case QUALITY_MATCH:
					addQuality(id, QCMappingReportIdentifiers.QUALITY_MATCH);
					break;
				case QUALITY_MISMATCH:
					addQuality(id, QCMappingReportIdentifiers.QUALITY_MISMATCH);
					break;
				case NUCLEOTIDE_DIFFERENCES:
					addNucleotideDifferences(id);
					break;
				case MISMATCH:
					// MISMATCH reads the mismatch fraction plot through addBaseSummaries with the
					// bounds 0 and 100.0 and with the sample's read length from getReadLength,
					// which queries the length distribution plot again for this sample.
					addBaseSummaries(id, QCMappingReportIdentifiers.MISMATCH_FRACTION, 0, 100.0, getReadLength(id));
					break;
				case UNALIGNED:
					addUnalignedEnds(id);
					break;
				default:
				// No action taken in default value, subsection will be empty
			}
		}
	}

	/**
	 * Extracts the read length from the length distribution plot.
	 *
	 * Queries underlying report, and takes the maximum of the distribution
	 * summaries of the first data series.
	 *
	 * @param id sample id
	 * @return read length, or 0 if the plot has no data
	 */
	private int getReadLength(SampleIdentifier id)
	{
		// Reads the same plot as extractReadLengthDistributionSummary but reduces the summaries to
		// their largest value; for summaries 50, 120 and 151 the result is 151.
		ReportQuerying querying = queryReport(id.getReport());
		List<DataSeries> dataFromPlot = SectionBuilderUtils.getDataSeriesFromPlot(querying, QCMappingReportIdentifiers.LENGTH_DISTRIBUTION);
		if (!dataFromPlot.isEmpty())
		{
			List<Number> readDistribution = SectionBuilderUtils.getDistributionSummaries(dataFromPlot.get(0));
			// intValue truncates decimal summaries, so 150.7 counts as 150; an empty summary list
			// gives 0 through orElse, as does a plot without series below.
			return readDistribution.stream().mapToInt(n -> n.intValue()).max().orElse(0);
		}
		return 0;
	}

	private void addReferenceSummary(SampleIdentifier id)
	{
		// Hands all five ReferenceSummaryColumnDefinition constants to addValuesForColumns; the
		// REFERENCE_SUMMARY table definition is built from the same getAll list, so values and
		// column captions line up by declaration order.
		addValuesForColumns(id, ReferenceSummaryColumnDefinition.getAll());

	}

	private void addReferenceCoverage(SampleIdentifier id)
	{
		// Coverage fraction comes from the REFERENCE_COVERAGE table while the five statistics come
		// from COVERAGE_STATISTICS; both lookups use tryForTable, and the results go straight to
		// tryQCCell without a check against NULL_INSTANCE.
		ReportQuerying querying = queryReport(id.getReport());

		ReportTableQuerying refCoverage = querying.tryForTable(QCMappingReportIdentifiers.REFERENCE_COVERAGE);
		ReportTableQuerying coverageStats = querying.tryForTable(QCMappingReportIdentifiers.COVERAGE_STATISTICS);

		// The post-increment gives column indexes 0 to 5 in the order of the six column
		// definitions of REFERENCE_COVERAGE, so moving a line moves its value into another column.
		int colIndex = 0;
		// Only the fraction cell gets the extra 100.0 argument, matching its column caption
		// "Covered (%)".
		getAndAddValue(id, 0, colIndex++, ValueToAddType.DECIMAL, 100.0, tryQCCell(refCoverage, QCMappingReportIdentifiers.FRACTION_COVERED));
		// LONG is used for minimum and maximum and DECIMAL for the rest, the same value types the
		// enum declares for these columns.
		getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tryQCCell(coverageStats, QCMappingReportIdentifiers.MIN_COVERAGE));
		getAndAddValue(id, 0, colIndex++, ValueToAddType.DECIMAL, tryQCCell(coverageStats, QCMappingReportIdentifiers.MEDIAN_COVERAGE));
		getAndAddValue(id, 0, colIndex++, ValueToAddType.DECIMAL, tryQCCell(coverageStats, QCMappingReportIdentifiers.AVERAGE_COVERAGE));
		getAndAddValue(id, 0, colIndex++, ValueToAddType.DECIMAL, tryQCCell(coverageStats, QCMappingReportIdentifiers.STD_DEVIATION));
		getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tryQCCell(coverageStats, QCMappingReportIdentifiers.MAX_COVERAGE));
	}

	private void addReadSummary(SampleIdentifier id)
	{
		// The read summary table has a single column, MAPPED_READS, which reads READ_COUNT from
		// the SUMMARY table.
		addValuesForColumns(id, ReadSummaryColumnDefinition.getAll());
	}

	private void addMappedLength(SampleIdentifier id)
	{
		// Same summaries that determineMaxReadLength feeds to updateReadMaxLength for plain
		// reports; here they are written as one row at index 0.
		List<Number> readLengthDistributionSummary = extractReadLengthDistributionSummary(id.getReport());
		addRow(id, readLengthDistributionSummary, 0);
	}

	/**
	 * Extracts the first series from the length distribution plot, and
	 * determines its distribution summaries.
	 *
	 * @param report read mapping report
	 * @return summaries
	 */
	private List<Number> extractReadLengthDistributionSummary(Report report)
	{
		ReportQuerying querying = queryReport(report);
		List<DataSeries> dataFromPlot = SectionBuilderUtils.getDataSeriesFromPlot(querying, QCMappingReportIdentifiers.LENGTH_DISTRIBUTION);
		// With no series in the plot, getDistributionSummaries receives null, and what it returns
		// for that case decides what this section shows.
		DataSeries ds = dataFromPlot.isEmpty() ? null : dataFromPlot.get(0);
		List<Number> readLengthDistributionSummary = SectionBuilderUtils.getDistributionSummaries(ds);
		return readLengthDistributionSummary;
	}

	private void addPairedReads(SampleIdentifier id)
	{
		// The four MappedPairsColumnDefinition constants compute percentages and distances from
		// the SUMMARY table; PAIRED_PERCENTAGE and BROKEN_PERCENTAGE share one cached mapped read
		// count.
		addValuesForColumns(id, MappedPairsColumnDefinition.getAll());
	}

	/**
	 * Queries the specified matches table, and adds the percentage of reads
	 * and the mean read length to the section.
	 *
	 * @param id SampleIdentifier for the report with the section needed to be
	 * filled
	 * @param tableIdentifier report identifier that holds either the non
	 * specific or inexact matches
	 */
	private void addNonMatches(SampleIdentifier id, ReportElementIdentifier tableIdentifier)
	{
		ReportQuerying querying = queryReport(id.getReport());

		ReportTableQuerying tableQuerying = querying.tryForTable(tableIdentifier);

		// Column 0 and column 1 match "Reads (%)" and "Mean read length" of the NON_SPECIFIC and
		// NON_PERFECT table definitions, and both are DECIMAL there.
		getAndAddValue(id, 0, 0, ValueToAddType.DECIMAL, tryQCCell(tableQuerying, QCMappingReportIdentifiers.PERCENTAGE_READS));
		getAndAddValue(id, 0, 1, ValueToAddType.DECIMAL, tryQCCell(tableQuerying, QCMappingReportIdentifiers.MEAN_LENGTH));
	}

	/**
	 * Queries data series, and adds the distribution summaries of the first
	 * data series to the section
	 *
	 * @param id SampleIdentifier for the report with the section needed to be
	 * filled
	 * @param plotIdentifier report identifier that holds a plot
	 */
	private void addDistribution(SampleIdentifier id, ReportElementIdentifier plotIdentifier)
	{
		ReportQuerying querying = queryReport(id.getReport());
		// data stays null when the plot has no series, and that null is passed on to
		// getDistributionSummaries.
		DataSeries data = null;

		List<DataSeries> dataFromPlot = SectionBuilderUtils.getDataSeriesFromPlot(querying, plotIdentifier);
		if (!dataFromPlot.isEmpty())
		{
			data = dataFromPlot.get(0);
		}
		List<Number> summaries = SectionBuilderUtils.getDistributionSummaries(data);
		addRow(id, summaries, 0);
	}

	private void addQuality(SampleIdentifier id, ReportElementIdentifier plotIdentifier)
	{
		ReportQuerying querying = queryReport(id.getReport());

		// Only the first data series of the plot is used, as in the other plot helpers of this
		// class.
		List<DataSeries> dataList = SectionBuilderUtils.getDataSeriesFromPlot(querying, plotIdentifier);
		DataSeries data = dataList.isEmpty() ? null : dataList.get(0);

		// The bounds 0.0 and 65.0 cover the same range as the 65 open interval columns declared
		// for QUALITY_MATCH and QUALITY_MISMATCH.
		List<Object> summaries = SectionBuilderUtils.getSummariesFromDataSeries(data, false, true, 0.0, 65.0);
		// Only Double entries add to the total and any other entry counts as 0; with summaries
		// 2.0, 6.0 and 2.0 the total is 10, the factor 100/10 = 10 turns them into 20, 60 and 20,
		// and a zero total uses factor 1.0 so no division by zero occurs.
		double total = summaries.stream().mapToDouble(v -> v instanceof Double ? (double) v : 0.0).sum();

		// The summaries need to be normalized to percentage of the total over the interval.
		addRow(id, summaries, 0, total == 0.0 ? 1.0 : 100.0 / total);
	}

	/**
	 * Queries the report and adds values to the table of nucleotide differences
	 *
	 * @see #addRow
	 * @param id section builder id for the sample
	 */
	private void addNucleotideDifferences(SampleIdentifier id)
	{
		ReportQuerying querying = queryReport(id.getReport());

		ReportTableQuerying tableQuerying = querying.tryForTable(QCMappingReportIdentifiers.NUCLEOTIDE_DIFFERENCES);

		// Add row with 6 items
		List<? extends Object> column = Collections.nCopies(6, NullType.DOUBLE);

		// Without the table the row is six NullType.DOUBLE entries, one for each of the A, C, G,
		// T, "-" and Total columns; with the table the DIFFERING_READBASES column is used as read,
		// so its length comes from the table.
		if (tableQuerying != ReportTableQuerying.NULL_INSTANCE)
		{
			column = tableQuerying.getDecimalColumn(QCMappingReportIdentifiers.DIFFERING_READBASES);
		}

		addRow(id, column, 0);
	}

	private void addUnalignedEnds(SampleIdentifier id)
	{
		ReportQuerying querying = queryReport(id.getReport());

		ReportTableQuerying tableQuerying = querying.tryForTable(QCMappingReportIdentifiers.UNALIGNED_ENDS);

		// Indexes 0, 1 and 2 match the three columns of the UNALIGNED table definition; the else
		// branch still writes three NullType.DOUBLE entries, so every column gets a value when the
		// table is missing.
		if (tableQuerying != ReportTableQuerying.NULL_INSTANCE)
		{
			addValue(id, tryQCCell(tableQuerying, QCMappingReportIdentifiers.PERCENTAGE_READS).getDecimal(), 0);
			addValue(id, tryQCCell(tableQuerying, QCMappingReportIdentifiers.POSITIONS_COVERED_PERCENTAGE_OF_REFERENCE).getDecimal(), 1);
			addValue(id, tryQCCell(tableQuerying, QCMappingReportIdentifiers.POSITIONS_COVERED_PERCENTAGE_OF_BASES).getDecimal(), 2);

		}
		else
		{
			addValue(id, NullType.DOUBLE, 0);
			addValue(id, NullType.DOUBLE, 1);
			addValue(id, NullType.DOUBLE, 2);
		}
	}

	@Override
	public List<? extends QCReadMappingSubsection> getSubsections()
	{
		// Builds new subsection objects on each call, one per constant in declaration order, so
		// the subsection order follows the enum order.
		return Arrays.stream(QCReadMappingSubsectionEnum.values())
				.map(s -> new QCReadMappingSubsection(s)).collect(Collectors.toList());
	}

	/**
	 * Subsection enum definition for QC read mapping
	 */
	public enum QCReadMappingSubsectionEnum implements PlotOrTableContents
	{
		/**
		 * Summary of the references the reads are mapped to.
		 */
		REFERENCE_SUMMARY("Reference summary", "reference.summary",
				SubsectionTableContents.of(List.of(
						SubsectionTableDefinition.of(
								QCReadMappingCombinedReportIdentifiers.REFERENCE_SUMMARY,
								ReferenceSummaryColumnDefinition.getAll())))),
		/**
		 * For each reference, the percent of positions covered and statistics
		 * for the distribution of per base coverage for the reference
		 */
		REFERENCE_COVERAGE("Reference coverage", "reference.coverage",
				SubsectionTableContents.of(List.of(
						SubsectionTableDefinition.of(
								QCReadMappingCombinedReportIdentifiers.COVERAGE_STATISTICS,
								List.of(
										TableColumnDefinition.of(
												"Covered (%)",
												CombinedReportIdentifiers.of(QCReadMappingCombinedReportIdentifiers.FRACTION_COVERED),
												TableColumnValueType.DECIMAL),
										TableColumnDefinition.of(
												"Minimum",
												CombinedReportIdentifiers.of(QCReadMappingCombinedReportIdentifiers.MIN_COVERAGE),
												TableColumnValueType.LONG),
										TableColumnDefinition.of(
												"Median",
												CombinedReportIdentifiers.of(QCReadMappingCombinedReportIdentifiers.MEDIAN_COVERAGE),
												TableColumnValueType.DECIMAL),
										TableColumnDefinition.of(
												"Mean",
												CombinedReportIdentifiers.of(QCReadMappingCombinedReportIdentifiers.AVERAGE_COVERAGE),
												TableColumnValueType.DECIMAL),
										TableColumnDefinition.of(
												"Standard deviation",
												CombinedReportIdentifiers.of(QCReadMappingCombinedReportIdentifiers.STD_DEVIATION),
												TableColumnValueType.DECIMAL),
										TableColumnDefinition.of(
												"Maximum",
												CombinedReportIdentifiers.of(QCReadMappingCombinedReportIdentifiers.MAX_COVERAGE),
												TableColumnValueType.LONG)))))),
		/**
		 * The number of sequences/reads that were mapped to the references
		 */
		READ_SUMMARY("Reads summary", "reads.summary",
				SubsectionTableContents.of(List.of(
						SubsectionTableDefinition.of(
								QCReadMappingCombinedReportIdentifiers.READS_SUMMARY,
								ReadSummaryColumnDefinition.getAll())))),
		/**
		 * This section describes the length distribution of the mapped reads
		 */
		MAPPED_LENGTH_DISTRIBUTION("Mapped reads length distribution", "read.length.distribution",
				SubsectionPlotContents.of(List.of(
						SubsectionPlotDefinition.of(
								QCReadMappingCombinedReportIdentifiers.MAPPED_LENGTH_DISTRIBUTION,
								"Read length")),
						SectionBuilderUtils.getDistributionColumns(TableColumnValueType.LONG))),
		/**
		 * This section describes the mapped paired reads
		 */
		PAIRED("Mapped paired reads", "mapped.paired",
				SubsectionTableContents.of(List.of(
						SubsectionTableDefinition.of(
								QCReadMappingCombinedReportIdentifiers.MAPPED_PAIRS,
								List.of())))),
		/**
		 * Percentage and mean length of reads with non-specific matches
		 */
		NON_SPECIFIC("Non-specific matches", "non.specific.matches",
				SubsectionTableContents.of(List.of(
						SubsectionTableDefinition.of(
								QCReadMappingCombinedReportIdentifiers.NON_SPECIFIC_MATCHES,
								List.of(
										TableColumnDefinition.of("Reads (%)",
												CombinedReportIdentifiers.of(QCReadMappingCombinedReportIdentifiers.PERCENTAGE_READS),
												TableColumnValueType.DECIMAL),
										TableColumnDefinition.of("Mean read length",
												CombinedReportIdentifiers.of(QCReadMappingCombinedReportIdentifiers.MEAN_LENGTH),
												TableColumnValueType.DECIMAL)))))),
		/**
		 * Percentage and mean length of reads with non-perfect matches
		 */
		NON_PERFECT("Non-perfect matches", "non.perfect.matches",
				SubsectionTableContents.of(List.of(
						SubsectionTableDefinition.of(
								QCReadMappingCombinedReportIdentifiers.NON_PERFECT_MATCHES,
								List.of(
										TableColumnDefinition.of("Reads (%)",
												CombinedReportIdentifiers.of(QCReadMappingCombinedReportIdentifiers.PERCENTAGE_READS),
												TableColumnValueType.DECIMAL),
										TableColumnDefinition.of("Mean read length",
												CombinedReportIdentifiers.of(QCReadMappingCombinedReportIdentifiers.MEAN_LENGTH),
												TableColumnValueType.DECIMAL)))))),
		/**
		 * This section describes the length distribution for inserted length
		 * relative to the reference
		 */
		INSERTION("Insertion length distribution", "insertions",
				SubsectionPlotContents.of(List.of(
						SubsectionPlotDefinition.of(
								QCReadMappingCombinedReportIdentifiers.INSERTION_DISTRIBUTION,
								"Length")),
						SectionBuilderUtils.getDistributionColumns(TableColumnValueType.LONG))),
		/**
		 * This section describes the length distribution for deleted length
		 * relative to the reference
		 */
		DELETION("Deletion length distribution", "deletions",
				SubsectionPlotContents.of(List.of(
						SubsectionPlotDefinition.of(
								QCReadMappingCombinedReportIdentifiers.DELETION_DISTRIBUTION,
								"Length")),
						SectionBuilderUtils.getDistributionColumns(TableColumnValueType.LONG))),
		/**
		 * This section summarizes the nucleotide differences relative to the
		 * nucleotides at each reference position based on the overlapping
		 * mapped reads
		 */
		NUCLEOTIDE_DIFFERENCES("Nucleotide differences in reads relative to reference", "nucleotide.differences",
				SubsectionPlotContents.of(List.of(
						SubsectionPlotDefinition.of(
								QCReadMappingCombinedReportIdentifiers.NUCLEOTIDE_DIFFERENCES,
								"Bases (%)",
								"Summarizes the percentage of read bases that differ relative to the nucleotide in reference.")),
						List.of(TableColumnDefinition.of("A", QCReadMappingCombinedReportIdentifiers.READ_A, TableColumnValueType.DECIMAL),
								TableColumnDefinition.of("C", QCReadMappingCombinedReportIdentifiers.READ_C, TableColumnValueType.DECIMAL),
								TableColumnDefinition.of("G", QCReadMappingCombinedReportIdentifiers.READ_G, TableColumnValueType.DECIMAL),
								TableColumnDefinition.of("T", QCReadMappingCombinedReportIdentifiers.READ_T, TableColumnValueType.DECIMAL),
								TableColumnDefinition.of("-", QCReadMappingCombinedReportIdentifiers.EMPTY, TableColumnValueType.DECIMAL),
								TableColumnDefinition.of("Total", QCReadMappingCombinedReportIdentifiers.TOTAL, TableColumnValueType.DECIMAL)))),
		/**
		 * This section describes the quality distribution for matches
		 */
		QUALITY_MATCH("Quality for match distribution", "quality.match",
				SubsectionPlotContents.of(List.of(
						SubsectionPlotDefinition.of(
								QCReadMappingCombinedReportIdentifiers.QUALITY_MATCH,
								"Sequences (%)")),
						SectionBuilderUtils.getOpenIntervalColumns(65, " (%)", TableColumnValueType.DECIMAL))),
		/**
		 * This section describes the quality distribution for mismatches
		 */
		QUALITY_MISMATCH("Quality for mismatch distribution", "quality.mismatch",
				SubsectionPlotContents.of(List.of(
						SubsectionPlotDefinition.of(
								QCReadMappingCombinedReportIdentifiers.QUALITY_MISMATCH,
								"Sequences (%)",
								"Summarizes the mean mismatch percentage observed at the base positions in the sequenced segments.")),
						SectionBuilderUtils.getOpenIntervalColumns(65, " (%)", TableColumnValueType.DECIMAL))),
		/**
		 * This section summarizes the percentage of mismatches observed at the
		 * base positions in the sequenced segments.
		 */
		MISMATCH("Mismatch percentage per read position", "mismatch",
				SubsectionPlotContents.of(List.of(
						SubsectionPlotDefinition.of(
								QCReadMappingCombinedReportIdentifiers.MISMATCH_FRACTION,
								"Mean mismatch (%)",
								"Summarizes the mean mismatch percentage observed at the base positions in the sequenced segments.")))) {
			// MISMATCH is the only constant that overrides isPerBase to return true, so only its
			// subsection has per-base columns.
			@Override
			public boolean isPerBase()
			{
				return true;
			}

			// Must be overridden together with isPerBase, since the default version throws; each
			// per-base column of MISMATCH is DECIMAL.
			@Override
			public TableColumnValueType getPerBaseColumnValueType()
			{
				return TableColumnValueType.DECIMAL;
			}
		},
		/**
		 * This section summarizes reads with unaligned ends: the percentage of
		 * reads and the percentage of positions covered in the reference and
		 * in the bases covered.
		 */
		UNALIGNED("Unaligned ends", "unaligned",
				SubsectionTableContents.of(List.of(
						SubsectionTableDefinition.of(
								QCMappingReportIdentifiers.UNALIGNED_ENDS,
								List.of(
										TableColumnDefinition.of("Reads (%)",
												CombinedReportIdentifiers.of(QCMappingReportIdentifiers.PERCENTAGE_READS),
												TableColumnValueType.DECIMAL),
										TableColumnDefinition.of("Positions covered in reference (%)",
												CombinedReportIdentifiers.of(QCMappingReportIdentifiers.POSITIONS_COVERED_PERCENTAGE_OF_REFERENCE),
												TableColumnValueType.DECIMAL),
										TableColumnDefinition.of("Positions covered in bases covered (%)",
												CombinedReportIdentifiers.of(QCMappingReportIdentifiers.POSITIONS_COVERED_PERCENTAGE_OF_BASES),
												TableColumnValueType.DECIMAL))))));

		/**
		 * caption is read directly by QCReadMappingSubsection.getCaption, and key is joined to KEY
		 * by getSubSectionKey.
		 */
		private final String caption;
		private final String key;
		private final SubsectionTableContents tableContents;
		private final SubsectionPlotContents plotContents;

		/**
		 * The table constructor leaves plotContents null and the plot constructor leaves
		 * tableContents null, so each constant carries exactly one of the two.
		 */
		QCReadMappingSubsectionEnum(String caption, String key, SubsectionTableContents tableContents)
		{
			this.caption = caption;
			this.key = key;
			this.tableContents = tableContents;
			this.plotContents = null;
		}

		QCReadMappingSubsectionEnum(String caption, String key, SubsectionPlotContents plotContents)
		{
			this.caption = caption;
			this.key = key;
			this.tableContents = null;
			this.plotContents = plotContents;
		}

		@Override
		public SubsectionTableContents getTableContents()
		{
			return tableContents;
		}

		@Override
		public SubsectionPlotContents getPlotContents()
		{
			return plotContents;
		}

		/**
		 * Default for every constant except MISMATCH; when it returns false,
		 * getPerBaseColumnValueType is not meant to be called.
		 */
		public boolean isPerBase()
		{
			return false;
		}

		public TableColumnValueType getPerBaseColumnValueType()
		{
			throw new UnsupportedOperationException("This method must be implemented if isPerBase returns true");
		}
	}

	/**
	 * Subsection for read mapping section.
	 *
	 * Uses the subsection enum value to determine which default values to use
	 */
	private class QCReadMappingSubsection extends ReadLengthSubsection implements Section
	{
		/**
		 * The only state of a subsection; caption, key, contents and per-base behavior all come
		 * from this constant.
		 */
		private final QCReadMappingSubsectionEnum subsection;

		/**
		 * Private constructor of an inner class, so each instance is bound to its builder;
		 * instances come from getSubsections and determineMaxReadLength.
		 */
		private QCReadMappingSubsection(QCReadMappingSubsectionEnum subsection)
		{
			this.subsection = subsection;
		}

		@Override
		protected PlotOrTableContents getContents()
		{
			return subsection;
		}

		@Override
		public String getCaption()
		{
			return subsection.caption;
		}

		@Override
		public String getKey()
		{
			// For REFERENCE_SUMMARY this gives KEY followed by ".reference.summary".
			return QCReadMappingSectionBuilder.getSubSectionKey(subsection);
		}

		/**
		 * The index is ignored, so a subsection is per-base at every index or at none.
		 */
		@Override
		public boolean isPerBase(int index)
		{
			return subsection.isPerBase();
		}

		@Override
		protected TableColumnValueType getBaseColumnValueType(int index)
		{
			return subsection.getPerBaseColumnValueType();
		}

		@Override
		public String toString()
		{
			// Returns the constant name, e.g. "REFERENCE_SUMMARY".
			return subsection.toString();
		}
	}

	/**
	 * Five columns in declaration order; COUNT and TOTAL_LENGTH read cached values from the
	 * SUMMARY table, AVERAGE_LENGTH reuses both, and the last two read the REFERENCE_COVERAGE
	 * table without caching.
	 */
	private static enum ReferenceSummaryColumnDefinition
			implements TableColumnDefinitionWithGetValue
	{
		COUNT {
			@Override
			public String getCaption()
			{
				return "Count";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier()
			{
				return QCReadMappingCombinedReportIdentifiers.COUNT;
			}

			@Override
			public Object getValue(ReportQuerying querying, SharedState state)
			{
				// null means the SUMMARY table was missing, which is shown as NullType.LONG.
				Long value = getOrFetchCount(querying, state);
				if (value != null)
				{
					return value;
				}
				return NullType.LONG;
			}

			@Override
			public TableColumnValueType getType()
			{
				return TableColumnValueType.LONG;
			}
		},
		TOTAL_LENGTH {
			@Override
			public String getCaption()
			{
				return "Total length";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier()
			{
				return QCReadMappingCombinedReportIdentifiers.TOTAL_LENGTH;
			}

			@Override
			public Object getValue(ReportQuerying querying, SharedState state)
			{
				Long value = getOrFetchTotalReferenceLength(querying, state);
				if (value != null)
				{
					return value;
				}
				return NullType.LONG;
			}

			@Override
			public TableColumnValueType getType()
			{
				return TableColumnValueType.LONG;
			}
		},
		AVERAGE_LENGTH {
			@Override
			public String getCaption()
			{
				return "Average length";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier()
			{
				return QCReadMappingCombinedReportIdentifiers.AVERAGE_LENGTH;
			}

			@Override
			public Object getValue(ReportQuerying querying, SharedState state)
			{
				// Uses the same cached count and total length as COUNT and TOTAL_LENGTH, so no new
				// table reads happen if those columns ran first with the same state.
				Long totalLength = getOrFetchTotalReferenceLength(querying, state);
				Long count = getOrFetchCount(querying, state);
				if (totalLength != null && count != null)
				{
					// Multiplying by 1.0 forces floating-point division; a total of 3001 over a
					// count of 2 gives 1500.5, where long division would give 1500.
					return 1.0 * totalLength / count;
				}
				return NullType.DOUBLE;
			}

			@Override
			public TableColumnValueType getType()
			{
				return TableColumnValueType.DECIMAL;
			}
		},
		TOTAL_CONSENSUS_LENGTH {

			@Override
			public String getCaption()
			{
				return "Total consensus length";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier()
			{
				return QCReadMappingCombinedReportIdentifiers.TOTAL_CONSENSUS_LENGTH;
			}

			@Override
			public Object getValue(ReportQuerying querying, SharedState state)
			{
				// Reads the consensus length from the REFERENCE_COVERAGE table, not from SUMMARY,
				// and the value is not cached in the shared state.
				ReportTableQuerying tableQuerying = querying.tryForTable(QCMappingReportIdentifiers.REFERENCE_COVERAGE);
				if (tableQuerying != ReportTableQuerying.NULL_INSTANCE)
				{
					ReportTableCellQuerying cellQuerying = tryQCCell(tableQuerying, QCMappingReportIdentifiers.TOTAL_CONSENSUS_LENGTH);
					return SectionBuilderUtils.getLongOrNullType(cellQuerying);
				}
				return NullType.LONG;
			}

			@Override
			public TableColumnValueType getType()
			{
				return TableColumnValueType.LONG;
			}
		},
		GC_PERCENTAGE {

			@Override
			public String getCaption()
			{
				return "GC (%)";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier()
			{
				return QCReadMappingCombinedReportIdentifiers.GC_PERCENTAGE;
			}

			@Override
			public Object getValue(ReportQuerying querying, SharedState state)
			{
				ReportTableQuerying tableQuerying = querying.tryForTable(QCMappingReportIdentifiers.REFERENCE_COVERAGE);
				if (tableQuerying != ReportTableQuerying.NULL_INSTANCE)
				{
					ReportTableCellQuerying cellQuerying = tryQCCell(tableQuerying, QCMappingReportIdentifiers.PERCENTAGE_GC);
					// Returns the raw cell value through getValue rather than a typed getter,
					// while the column is declared DECIMAL.
					return cellQuerying.getValue();
				}
				return NullType.DOUBLE;
			}

			@Override
			public TableColumnValueType getType()
			{
				return TableColumnValueType.DECIMAL;
			}

		};

		/**
		 * The "count" state key is shared by COUNT and AVERAGE_LENGTH, so both see the same
		 * lookup.
		 */
		private static Long getOrFetchCount(ReportQuerying querying, SharedState state)
		{
			return getOrFetchLong(querying, QCMappingReportIdentifiers.SUMMARY, QCMappingReportIdentifiers.COUNT, state, "count");
		}

		private static Long getOrFetchTotalReferenceLength(ReportQuerying querying, SharedState state)
		{
			return getOrFetchLong(querying, QCMappingReportIdentifiers.SUMMARY, QCMappingReportIdentifiers.TOTAL_REFERENCE_LENGTH, state, "totalReferenceLength");
		}

		public static List<ReferenceSummaryColumnDefinition> getAll()
		{
			// List.of gives an unmodifiable list in declaration order, which fixes the column
			// order of the reference summary table.
			return List.of(values());
		}

	}

	/**
	 * Holds a single column that reads READ_COUNT from SUMMARY with getLong on every call, without
	 * the shared-state cache.
	 */
	private static enum ReadSummaryColumnDefinition implements TableColumnDefinitionWithGetValue
	{
		MAPPED_READS {

			@Override
			public String getCaption()
			{
				return "Mapped reads (#)";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier()
			{
				return QCReadMappingCombinedReportIdentifiers.COUNT;
			}

			@Override
			public Object getValue(ReportQuerying querying, SharedState state)
			{
				ReportTableQuerying tableQuerying = querying.tryForTable(QCMappingReportIdentifiers.SUMMARY);
				if (tableQuerying != ReportTableQuerying.NULL_INSTANCE)
				{
					ReportTableCellQuerying cellQuerying = tryQCCell(tableQuerying, QCMappingReportIdentifiers.READ_COUNT);
					return cellQuerying.getLong();
				}
				return NullType.LONG;
			}

			@Override
			public TableColumnValueType getType()
			{
				return TableColumnValueType.LONG;
			}
		};

		public static List<ReadSummaryColumnDefinition> getAll()
		{
			return List.of(values());
		}

	}

	/**
	 * Four columns computed from the SUMMARY table; both percentage columns divide by the mapped
	 * read count cached under "mappedReads".
	 */
	private static enum MappedPairsColumnDefinition implements TableColumnDefinitionWithGetValue
	{
		PAIRED_PERCENTAGE {

			@Override
			public String getCaption()
			{
				return "Paired reads (%)";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier()
			{
				return QCReadMappingCombinedReportIdentifiers.PAIRED_PERCENTAGE;
			}

			@Override
			public Object getValue(ReportQuerying querying, SharedState state)
			{
				ReportTableQuerying tableQuerying = querying.tryForTable(QCMappingReportIdentifiers.SUMMARY);
				if (tableQuerying != ReportTableQuerying.NULL_INSTANCE)
				{
					// tryGetLong yields null when the cell has no long, and that case is shown as
					// NullType.DOUBLE.
					Long alignedReads = tryQCCell(tableQuerying, QCMappingReportIdentifiers.READS_IN_ALIGNED).tryGetLong();
					if (alignedReads != null)
					{
						Long mappedReads = getOrFetchMappedReads(querying, state);
						// Starting with 100.0 makes the division floating-point; 800 reads in
						// aligned pairs out of 1000 mapped reads gives 80.0.
						return 100.0 * alignedReads / mappedReads;
					}
					return NullType.DOUBLE;
				}
				return NullType.DOUBLE;
			}

			@Override
			public TableColumnValueType getType()
			{
				return TableColumnValueType.DECIMAL;
			}
		},
		BROKEN_PERCENTAGE {

			@Override
			public String getCaption()
			{
				return "Broken reads (%)";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier()
			{
				return QCReadMappingCombinedReportIdentifiers.BROKEN_PERCENTAGE;
			}

			@Override
			public Object getValue(ReportQuerying querying, SharedState state)
			{
				ReportTableQuerying tableQuerying = querying.tryForTable(QCMappingReportIdentifiers.SUMMARY);
				if (tableQuerying != ReportTableQuerying.NULL_INSTANCE)
				{
					Long mateNotMapped = tryQCCell(tableQuerying, QCMappingReportIdentifiers.READS_IN_BROKEN_PAIRS_MATE_NOT_MAPPED).tryGetLong();
					Long mateOnOtherContig = tryQCCell(tableQuerying, QCMappingReportIdentifiers.READS_IN_BROKEN_PAIRS_MATE_ON_OTHER_CONTIG).tryGetLong();
					Long mateInvalid = tryQCCell(tableQuerying, QCMappingReportIdentifiers.READS_IN_BROKEN_PAIRS_WRONG_DIST_OR_MATE_INV).tryGetLong();
					// Each missing broken-pair count adds 0 to the sum; counts of 10, 5 and 5 give
					// 20, and with 1000 mapped reads the result is 2.0.
					long sum = 0;
					if (mateNotMapped != null)
					{
						sum += mateNotMapped;
					}
					if (mateOnOtherContig != null)
					{
						sum += mateOnOtherContig;
					}
					if (mateInvalid != null)
					{
						sum += mateInvalid;
					}
					Long mappedReads = getOrFetchMappedReads(querying, state);
					return 100.0 * sum / mappedReads;
				}
				return NullType.DOUBLE;
			}

			@Override
			public TableColumnValueType getType()
			{
				return TableColumnValueType.DECIMAL;
			}
		},
		MEAN_DISTANCE {

			@Override
			public String getCaption()
			{
				return "Mean distance";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier()
			{
				return QCReadMappingCombinedReportIdentifiers.MEAN_DISTANCE;
			}

			@Override
			public Object getValue(ReportQuerying querying, SharedState state)
			{
				ReportTableQuerying tableQuerying = querying.tryForTable(QCMappingReportIdentifiers.SUMMARY);
				if (tableQuerying != ReportTableQuerying.NULL_INSTANCE)
				{
					// A missing decimal in the MEAN_DISTANCE row is shown as NullType.DOUBLE, the
					// same as a missing table.
					Double mean = tryQCCell(tableQuerying, QCMappingReportIdentifiers.MEAN_DISTANCE).tryGetDecimal();
					if (mean != null)
					{
						return mean;
					}
					return NullType.DOUBLE;
				}
				return NullType.DOUBLE;
			}

			@Override
			public TableColumnValueType getType()
			{
				return TableColumnValueType.DECIMAL;
			}
		},
		STD_DEV {

			@Override
			public String getCaption()
			{
				return "Standard deviation";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier()
			{
				return QCReadMappingCombinedReportIdentifiers.STD_DEV_DISTANCE;
			}

			@Override
			public Object getValue(ReportQuerying querying, SharedState state)
			{
				ReportTableQuerying tableQuerying = querying.tryForTable(QCMappingReportIdentifiers.SUMMARY);
				if (tableQuerying != ReportTableQuerying.NULL_INSTANCE)
				{
					// Reads the STD_DEVIATION row of SUMMARY, the same row identifier that
					// addReferenceCoverage reads from COVERAGE_STATISTICS.
					Double stdDev = tryQCCell(tableQuerying, QCMappingReportIdentifiers.STD_DEVIATION).tryGetDecimal();
					if (stdDev != null)
					{
						return stdDev;
					}
					return NullType.DOUBLE;
				}
				return NullType.DOUBLE;
			}

			@Override
			public TableColumnValueType getType()
			{
				return TableColumnValueType.DECIMAL;
			}
		};

		/**
		 * Reads the same READ_COUNT row as MAPPED_READS, but through the cache, so
		 * PAIRED_PERCENTAGE and BROKEN_PERCENTAGE share one lookup.
		 */
		private static Long getOrFetchMappedReads(ReportQuerying querying, SharedState state)
		{
			return getOrFetchLong(querying, QCMappingReportIdentifiers.SUMMARY, QCMappingReportIdentifiers.READ_COUNT, state, "mappedReads");
		}

		public static List<? extends MappedPairsColumnDefinition> getAll()
		{
			// Unmodifiable list of the four constants in declaration order.
			return List.of(values());
		}

	}

	/**
	 * Caches one long per stateKey in the shared state; the three keys in use are "count",
	 * "totalReferenceLength" and "mappedReads", and each must stay tied to one table row, since a
	 * later call with the same key returns the cached value without querying.
	 */
	private static Long getOrFetchLong(ReportQuerying querying, ReportElementIdentifier tableIdentifier, ReportTableRowIdentifier rowIdentifier, TableColumnDefinitionWithGetValue.SharedState state, String stateKey)
	{
		// contains is checked rather than a non-null get, so a cached null from a missing table
		// also counts as fetched and the table is not queried again.
		if (state.contains(stateKey))
		{
			// The cast holds because every value stored under these keys is put by this method as
			// a Long or null.
			return (Long) state.get(stateKey);
		}
		ReportTableQuerying tableQuerying = querying.tryForTable(tableIdentifier);

		Long value;
		if (tableQuerying != ReportTableQuerying.NULL_INSTANCE)
		{
			ReportTableCellQuerying cellQuerying = tryQCCell(tableQuerying, rowIdentifier);
			value = cellQuerying.getLong();
		}
		else
		{
			value = null;
		}
		// The value is stored even when null, which is what makes the contains check above skip
		// repeated lookups of a missing table.
		state.put(stateKey, value);
		return value;
	}

	private static ReportTableCellQuerying tryQCCell(final ReportTableQuerying tableQuerying,
			final ReportTableRowIdentifier rowId)
	{
		// Every cell read in this class goes through the VALUE column, so rows are told apart only
		// by their row identifier.
		return tableQuerying.tryForCell(rowId, QCMappingReportIdentifiers.VALUE);
	}

	/**
	 * Unique key belonging to the QCReadMappingSubsectionEnum
	 *
	 * @param subsection the subsection where the key is required
	 *
	 * @return returns key of the subsection
	 */
	public static String getSubSectionKey(QCReadMappingSubsectionEnum subsection)
	{
		// Joins KEY and the constant's key with a dot; keys stay distinct only as long as the
		// constants' key strings are distinct.
		return KEY + "." + subsection.key;
	}

}
