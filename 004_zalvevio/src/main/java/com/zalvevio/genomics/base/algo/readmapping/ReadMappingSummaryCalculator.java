/*
 * Builds the mapping summary report from a read mapping's statistics: a summary table, then
 * histograms or small tables for read length, mapped length, unmapped length and paired distance,
 * all under one captioned composite element. createReportElements delegates to
 * createSummaryElements, and generateReport sets the activity before building the elements and a
 * report tied to a parent sample report. The input type held in a field decides whether pair rows
 * and the pair footnote appear. After each section, progress is advanced and cancellation is
 * checked.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algorithms.report.AbstractReportCalculator;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingReportIdentifiers;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ReadMappingSummaryCalculator extends AbstractReportCalculator {

  /**
   * Base name from which the report's name is derived by retagging it with "Mapping report".
   */
  private final String sourceName;
  private final ReadMappingStats readMappingStats;
  /**
   * Printed as a label above the summary table, and decides whether the pair rows and the no-pairs
   * footnote are included.
   */
  private final ReadMappingInputType inputType;
  private final ApplicationContext applicationContext;

  public ReadMappingSummaryCalculator(String sourceName, ReadMappingStats readMappingStats, ReadMappingInputType inputType, ApplicationContext applicationContext) {
    this.sourceName = sourceName;
    this.readMappingStats = readMappingStats;
    this.inputType = inputType;
    this.applicationContext = applicationContext;
  }

  @Override
  protected List<ReportElement> createReportElements() throws InterruptedException {
    // Report caption
    ReportCompositeElement rootReportElement = new ReportCompositeElement();
    rootReportElement.setCaption("Mapping summary report");

    // Here the reference row is always labelled "References"; other callers of
    // createSummaryElements can pass their own label.
    List<ReportCompositeElement> summaryElements = createSummaryElements(applicationContext, readMappingStats, "References", getActivity());
    for (ReportCompositeElement reportElement : summaryElements) {
      rootReportElement.addReportElement(reportElement);
    }

    // The report gets one root element, and every section is a child of it.
    return Collections.singletonList((ReportElement) rootReportElement);
  }

  /**
   * Returns the sections in display order: summary, read length and mapped length, then unmapped
   * length and paired distance only when those distributions hold any entries. The numbers come
   * from the readMappingStats parameter, not the field, but the input type always comes from the
   * field. The activity is checked for stop after each section, so a cancel takes effect between
   * sections.
   */
  public List<ReportCompositeElement> createSummaryElements(ApplicationContext applicationContext, ReadMappingStats readMappingStats, String referenceName, Activity activity) throws InterruptedException {
    List<ReportCompositeElement> reportElements = new ArrayList<ReportCompositeElement>();

    // Summary table
    ReportCompositeElement summaryTableElement = new ReportCompositeElement();
    summaryTableElement.setCaption("Summary statistics");
    summaryTableElement.addReportElement(new ReportStringElement("Input type: " + inputType.getLabel()));
    summaryTableElement.addReportElement(createSummaryTable(readMappingStats, referenceName));
    // Matches the "(*)" marker that createSummaryTable puts on the "Reads in pairs" row under the
    // same condition: non-single input with no reads mapped as a pair.
    if (inputType != ReadMappingInputType.SINGLE && readMappingStats.getMappedPairedReadLengths().getCummulativeCount() == 0) {
      summaryTableElement.addReportElement(new ReportStringElement("*Input includes paired-end reads, but none of the reads were mapped as a pair."));
    }
    reportElements.add(summaryTableElement);
    activity.checkStop();
    // Progress moves in steps of 0.2, but the 0.8 step is skipped when there are no unmapped
    // reads, so it then jumps from 0.6 to 1.0.
    activity.setProgress(0.2);

    // Read length distribution
    ReportCompositeElement lengthDistributionElement = new ReportCompositeElement();
    lengthDistributionElement.setCaption("Distribution of read length");
    lengthDistributionElement.addReportElement(createDistributionElement(applicationContext, readMappingStats.getReadLengths(), "Length", ReadMappingReportIdentifiers.LENGTH_DISTR));
    reportElements.add(lengthDistributionElement);
    activity.checkStop();
    activity.setProgress(0.4);

    // Mapped length distribution
    ReportCompositeElement totalMapppedLengthDistributionElement = new ReportCompositeElement();
    totalMapppedLengthDistributionElement.setCaption("Distribution of mapped read length");
    totalMapppedLengthDistributionElement.addReportElement(createDistributionElement(applicationContext, readMappingStats.getTotalMappedLengths(), "Length", ReadMappingReportIdentifiers.MAPPED_LENGTH_DISTR));
    reportElements.add(totalMapppedLengthDistributionElement);
    activity.checkStop();
    activity.setProgress(0.6);

    // Unmapped length distribution
    if (readMappingStats.getUnmappedReadLengths().getCummulativeCount() > 0) {
      ReportCompositeElement unmappedLengthDistributionElement = new ReportCompositeElement();
      unmappedLengthDistributionElement.setCaption("Distribution of un-mapped read length");
      unmappedLengthDistributionElement.addReportElement(createDistributionElement(applicationContext, readMappingStats.getUnmappedReadLengths(), "Length", ReadMappingReportIdentifiers.UNMAPPED_LENGTH_DISTR));
      reportElements.add(unmappedLengthDistributionElement);
      activity.checkStop();
      activity.setProgress(0.8);
    }

    // Distance distribution
    if (readMappingStats.getPairedDistances().getCummulativeCount() > 0) {
      ReportCompositeElement distanceDistributionElement = new ReportCompositeElement();
      distanceDistributionElement.setCaption("Paired reads distance distribution");
      distanceDistributionElement.addReportElement(createDistributionElement(applicationContext, readMappingStats.getPairedDistances(), "Distance", ReadMappingReportIdentifiers.PAIRED_DISTANCE_DISTR));
      reportElements.add(distanceDistributionElement);
    }
    // Unlike the optional sections, this final check and progress step run whether or not the
    // distance section was added.
    activity.checkStop();
    activity.setProgress(1.0);

    return reportElements;
  }

  @Override
  protected Report createReport(final List<ReportElement> reportElements) throws InterruptedException {
    // Unlike generateReport, this report gets no identifier and no parent sample report.
    final Report report = new SimpleReport(reportElements, "assembly_report_editor");
    // The rename is wrapped in a no-undo block, so it is not kept as an undoable edit.
    report.startNoUndoBlock();
    report.setName(AlgoOutputNamingTools.createRetaggedName(sourceName, "Mapping report"));
    report.endNoUndoBlock();
    setProgress(1.0);
    return report;
  }

  /**
   * Generate a read mapping report.
   */
  public Report generateReport(final Activity activity, final SampleReport customizedParent) throws InterruptedException {
    // Must come before createReportElements, which reads the activity through getActivity for its
    // progress and stop checks.
    setActivity(activity);
    final List<ReportElement> reportElements = createReportElements();
    final Report report = new SimpleReport(ReadMappingReportIdentifiers.REPORT, reportElements, "assembly_report_editor", null, customizedParent);
    report.startNoUndoBlock();
    report.setName(AlgoOutputNamingTools.createRetaggedName(sourceName, "Mapping report"));
    report.endNoUndoBlock();
    setProgress(1.0);
    return report;
  }

  /**
   * Builds the table row by row and adds a row identifier after each row, so rows and
   * rowIdentifiers must stay aligned and the same length. Percentages are taken against the total
   * read count and total base sum of the read length distribution. Row order is reference, mapped,
   * not mapped, then reads in pairs and broken pairs for paired or mixed input, and total last.
   */
  private final ReportElement createSummaryTable(final ReadMappingStats msm, final String referenceName) {
    // Column names and column identifiers are matched by position; both have six entries, one per
    // value in each row.
    List<String> columnNames = List.of("", "Count", "Percentage of reads (%)", "Average length", "Number of bases", "Percentage of bases (%)");
    List<ReportTableColumnIdentifier> columnIdentifiers = List.of(
            ReadMappingReportIdentifiers.NAME,
            ReadMappingReportIdentifiers.COUNT,
            ReadMappingReportIdentifiers.READS_PERCENTAGE,
            ReadMappingReportIdentifiers.AVERAGE_LENGTH,
            ReadMappingReportIdentifiers.BASES,
            ReadMappingReportIdentifiers.BASES_PERCENTAGE
    );
    List<ReportTableRowIdentifier> rowIdentifiers = new ArrayList<>();

    // Rows
    List<List<Object>> rows = new ArrayList<>();
    long totalReads = msm.getReadLengths().getCummulativeCount();
    long totalBases = msm.getReadLengths().getSum();

    // Reference row
    rows.add(List.of(
            referenceName,
            msm.getReferenceLengths().getCummulativeCount(),
            NullType.DOUBLE,
            msm.getReferenceLengths().getAverage(),
            msm.getReferenceLengths().getSum(),
            NullType.DOUBLE
    ));
    // The reference row has no read or base percentage, so those cells hold the typed null marker.
    rowIdentifiers.add(ReadMappingReportIdentifiers.REFERENCE);

    // Mapped reads row
    long mappedReadCount = msm.getTotalMappedLengths().getCummulativeCount();
    // The average is taken only when at least one read mapped; otherwise the cell gets the null
    // marker.
    long mappedBases = msm.getTotalMappedLengths().getSum();
    rows.add(List.of(
            "Mapped reads",
            mappedReadCount,
            percentageOf(mappedReadCount, totalReads),
            mappedReadCount > 0 ? msm.getTotalMappedLengths().getAverage() : NullType.DOUBLE,
            mappedBases,
            percentageOf(mappedBases, totalBases)
    ));
    rowIdentifiers.add(ReadMappingReportIdentifiers.MAPPED_READS);

    // Not mapped reads row
    long unmappedReads = msm.getUnmappedReadLengths().getCummulativeCount();
    // With no unmapped reads, the row is filled with zeros and no percentage is computed.
    if (unmappedReads == 0) {
      rows.add(List.of("Not mapped reads", 0, 0.0, NullType.DOUBLE, 0, 0.0));
    }
    else {
      long notMappedBases = msm.getUnmappedReadLengths().getSum();
      rows.add(List.of(
              "Not mapped reads",
              unmappedReads,
              percentageOf(unmappedReads, totalReads),
              msm.getUnmappedReadLengths().getAverage(),
              notMappedBases,
              percentageOf(notMappedBases, totalBases)
      ));
    }
    rowIdentifiers.add(ReadMappingReportIdentifiers.NOT_MAPPED_READS);

    if (inputType != ReadMappingInputType.SINGLE) {
     long readsInProperPairs = msm.getMappedPairedReadLengths().getCummulativeCount();
      long bpsInProperPairs = msm.getMappedPairedReadLengths().getSum();
      // In this row the "Average length" cell holds the average paired distance, not a read
      // length.
      if (readsInProperPairs > 0) {
        rows.add(List.of(
                "Reads in pairs",
                readsInProperPairs,
                percentageOf(readsInProperPairs, totalReads),
                msm.getPairedDistances().getAverage(),
                bpsInProperPairs,
                percentageOf(bpsInProperPairs, totalBases)
        ));
      }
      else {
        // A zero pair count fills the cells with the string "-" rather than numbers; the "(*)" in
        // the label points to the footnote added in createSummaryElements.
        rows.add(List.of(
                "Reads in pairs (*)",
                0,
                "-",
                "-",
                0,
                "-"
        ));
      }
      rowIdentifiers.add(ReadMappingReportIdentifiers.READS_IN_PAIRS);

      long brokenPairs = msm.getMappedBrokenReadLengths().getCummulativeCount();
      long bpsInBrokenPairs = msm.getMappedBrokenReadLengths().getSum();
      if (brokenPairs > 0) {
        rows.add(List.of(
                "Broken paired reads",
                brokenPairs,
                percentageOf(brokenPairs, totalReads),
                msm.getMappedBrokenReadLengths().getAverage(),
                bpsInBrokenPairs,
                percentageOf(bpsInBrokenPairs, totalBases)
        ));
      }
      else {
        // Broken pairs with a zero count get the same "-" cells but no footnote marker.
        rows.add(List.of(
                "Broken paired reads",
                0,
                "-",
                "-",
                0,
                "-"
        ));
      }
      rowIdentifiers.add(ReadMappingReportIdentifiers.BROKEN_PAIRED_READS);
    }

    // Total reads row
    rows.add(List.of(
            "Total reads",
            totalReads,
            100.0,
            totalReads > 0 ? msm.getReadLengths().getAverage() : NullType.DOUBLE,
            totalBases,
            100.0
    ));
    // The total row is fixed at 100% for reads and bases, since these totals are the denominators
    // of every other percentage.
    rowIdentifiers.add(ReadMappingReportIdentifiers.TOTAL_READS);

    // Null cells print as "-" and NaN values as "NaN".
    return ReportStructuredTableElement
            .builder(ReadMappingReportIdentifiers.SUMMARY, rows)
            .withColumnNames(columnNames)
            .withColumnIdentifiers(columnIdentifiers)
            .withRowIdentifiers(rowIdentifiers)
            .withNullRepresentation("-")
            .withNaNRepresentation("NaN")
            .build();
  }


  /**
   * Returns v1 as a percent of v2; for example, 25 of 200 gives 12.5. A zero v1 returns the null
   * marker instead of 0.0, so empty categories show no percentage.
   */
  private static final Object percentageOf(long v1, long v2) {
    if (v1 == 0) {
      return NullType.DOUBLE;
    }

    return 100.0 * v1 / v2;
  }

  private static final ReportElement createDistributionElement(ApplicationContext applicationContext, final FrequencyDistribution data, final String xAxisName, final ReportElementIdentifier id) {
    // A histogram is drawn only when there are at least two distinct values. With one value, for
    // example every read 150 bases long, a table with a single value-and-count row is built
    // instead, and an empty distribution gives a table with no rows.
    if (data.elementSet().size() > 1) {
      Plot plot = createDistributionPlot(applicationContext, data, xAxisName, "Basepairs", "Number of reads");
      return new ReportGraphicsElement(id, plot);
    }
    else {
      List<String> columnNames = List.of(xAxisName, "Count");
      List<List<Object>> rows = new ArrayList<>();
      for (Iterator iterator = data.iterator(); iterator.hasNext();) {
        final FrequencyDistribution.Entry e = (FrequencyDistribution.Entry) iterator.next();
        rows.add(List.of(e.getElement(), e.getCount()));
      }
      // The first column uses the length identifier even when xAxisName is "Distance".
      List<ReportTableColumnIdentifier> columnIds = List.of(ReadMappingReportIdentifiers.LENGTH, ReadMappingReportIdentifiers.COUNT);
      return ReportStructuredTableElement
              .builder(id, rows)
              .withColumnNames(columnNames)
              .withColumnIdentifiers(columnIds)
              .withNullRepresentation("-")
              .withNaNRepresentation("NaN")
              .build();
    }
  }

  /**
   * Callers pass the x-axis name as caption, so the plot is named "Length" or "Distance", while
   * the axis titles are "Basepairs" and "Number of reads".
   */
  private static Plot createDistributionPlot(ApplicationContext applicationContext, final FrequencyDistribution data, final String caption, final String xAxisTitle, final String yAxisTitle) {
    FunctionPlot plot = new FunctionPlotImpl(caption);
    plot.startNoUndoBlock();
    plot.setName(caption);
    plot.setHistogram(true);

    // The distribution is binned into 100 histogram bins, with its values used unchanged through
    // the identity valuator.
    final int defaultNumberOfBins = 100;
    plot.addData(DataSeriesTools.getHistogramDataSeriesFor(
            data,
            defaultNumberOfBins,
            DataSeriesTools.ID_VALUATOR,
            "Read count",
            xAxisTitle,
            yAxisTitle,
            true
    ));
    // The history entry is added inside the no-undo block, which is closed before the plot is
    // returned.
    plot.addHistory(new HistoryEntry(caption + " plot created", applicationContext));
    plot.endNoUndoBlock();
    return plot;
  }

}
