/*
 * Turns read-mapping statistics into a report: createReportElements calls getDistributionElements,
 * which builds a summary table plus up to four length or distance distributions from
 * ReadMappingStats, and wraps them in one composite element. The createReport methods then put the
 * elements into a SimpleReport named from baseName; the two-argument form first installs the given
 * activity so progress and stop checks reach it, and attaches the report identifier and sample
 * report. inputReadType decides whether pair-related rows and sections appear. Each distribution
 * becomes a histogram when it holds more than one distinct value and a two-column table otherwise.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algorithms.report.AbstractReportCalculator;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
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
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class to calculate the readMapping report 
 */
public final class ReadMappingReportCalculator extends AbstractReportCalculator
{
    /* Data */
    private final String baseName;
    /**
     * Source of every count, sum and distribution in the report; read only, never changed here.
     */
    private final ReadMappingStats stats;
    /**
     * Any value other than SINGLE, that is PAIRED or MIXED, turns on the pair rows, the pair
     * footnote and the pair-distance section.
     */
    private final ReadMappingInputReadType inputReadType;
    /**
     * Passed to SimpleReport only by the two-argument createReport; the list-based override does
     * not use it.
     */
    private final ReportIdentifier reportIdentifier;
    /**
     * Used for the histogram history entries that createHistogram adds.
     */
    private final ApplicationContext context;

    /* Constructors */
    public ReadMappingReportCalculator(final String baseName,
                                       final ReadMappingStats stats,
                                       final ReadMappingInputReadType inputReadType,
                                       final ReportIdentifier reportIdentifier,
                                       final ApplicationContext context)
    {
        this.baseName = baseName;
        this.stats = stats;
        this.inputReadType = inputReadType;
        this.reportIdentifier = reportIdentifier;
        this.context = context;
    }

    /* Method Interface */
    @Override
    protected List<ReportElement> createReportElements() throws InterruptedException
    {
        final ReportCompositeElement composite = new ReportCompositeElement();
        composite.setCaption("Mapping summary report");

        // Uses the fixed row label "References" and the activity already set on this calculator,
        // which the two-argument createReport installs before calling here.
        for (final ReportCompositeElement documentElement : this.getDistributionElements(this.context,this.stats,"References", this.getActivity()))
        {
            composite.addReportElement(documentElement);
        }
        
        // A single composite holds all sections, so the report always gets exactly one top-level
        // element.
        return Collections.singletonList(composite); // should be exactly one element
    }
    
    /**
     * Helper method to create the summary and distribution elements. 
     * 
     * @param context          The application context
     * @param stats            The stats calculated on mapping
     * @param referenceDescription The description of the referenceItem
     * @param activity         The activity used for progress and stop checks
     * @return                     The distribution elements
     */
    public List<ReportCompositeElement> getDistributionElements(ApplicationContext context, ReadMappingStats stats, String referenceDescription, Activity activity) throws InterruptedException
    {
        // Sections are added in a fixed order: summary, read length, mapped length, optional
        // unmapped length, optional pair distance.
        final List<ReportCompositeElement> elements = new ArrayList<>();
        final ReportCompositeElement summaryElement = new ReportCompositeElement();
        summaryElement.setCaption("Summary statistics");
        summaryElement.addReportElement(new ReportStringElement("Input type: "+ inputReadType.getDescription()));
        summaryElement.addReportElement(this.getSummaryElement(stats, referenceDescription));
        // The footnote mirrors the "Reads in pairs (*)" row in getSummaryElement; both are driven
        // by the same zero count of mapped paired read lengths, so they appear together.
        if (inputReadType != ReadMappingInputReadType.SINGLE && stats.getMappedPairedReadLengths().getCummulativeCount() == 0)
        {
            summaryElement.addReportElement(new ReportStringElement("*Input includes paired-end reads, but none of the reads were mapped as a pair."));
        }
        elements.add(summaryElement);

        // Stop checks between sections let a cancelled run end before the next, possibly costly,
        // distribution is built.
        activity.checkStop();
        // Progress steps are fixed fractions per section rather than a measure of work done.
        activity.setProgress(0.2);

        {
            //TODO: First check rank instead of size (requires adding rank to frequency distribution).
            final ReportCompositeElement readLength = new ReportCompositeElement();
            readLength.setCaption("Distribution of read length");
            // Read-length and mapped-length sections are added even when empty; with no values the
            // distribution falls through to an empty table.
            readLength.addReportElement(ReadMappingReportCalculator
                                                           .                                                                createDistributionElement(context, 
                                    stats.getReadLengths(), 
                                    "Length", 
                                    ReadMappingReportIdentifiers.LENGTH_DISTR)
            );        
            elements.add(readLength);
        }
        activity.checkStop();
        activity.setProgress(0.4);
        {
            //TODO: First check rank instead of size (requires adding rank to frequency distribution).
            final ReportCompositeElement mappedReadLength = new ReportCompositeElement();
            mappedReadLength.setCaption("Distribution of mapped read length");
            mappedReadLength.addReportElement(ReadMappingReportCalculator
                                                           .createDistributionElement(context, 
                                    stats.getTotalMappedLengths(), 
                                    "Length", 
                                    ReadMappingReportIdentifiers.MAPPED_LENGTH_DISTR)
            );
            elements.add(mappedReadLength);
        }
        activity.checkStop();
        activity.setProgress(0.6);
        // The unmapped section appears only when at least one read went unmapped.
        if (stats.getUnmappedReadLengths().getCummulativeCount() > 0)
        {
            //TODO: First check rank instead of size (requires adding rank to frequency distribution).
            final ReportCompositeElement unmappedReadLength = new ReportCompositeElement();
            unmappedReadLength.setCaption("Distribution of un-mapped read length");
            unmappedReadLength.addReportElement(ReadMappingReportCalculator
                                                           .createDistributionElement(context, 
                                    stats.getUnmappedReadLengths(),
                                    "Length",
                                    ReadMappingReportIdentifiers.UNMAPPED_LENGTH_DISTR)
            );
            elements.add(unmappedReadLength);
            activity.checkStop();
            // Progress reaches 0.8 only on this branch; otherwise it jumps from 0.6 straight to
            // 1.0.
            activity.setProgress(0.8);
        }
        
        // Pair distances are shown only for input with paired reads and when at least one distance
        // was recorded.
        if (inputReadType != ReadMappingInputReadType.SINGLE &&
                stats.getPairedDistances().getCummulativeCount() > 0)
        {
            final ReportCompositeElement pairedEndsElement = new ReportCompositeElement();
            pairedEndsElement.setCaption("Paired reads distance distribution");
            
            pairedEndsElement.addReportElement(ReadMappingReportCalculator
                                               .createDistributionElement(context, 
                    stats.getPairedDistances(),
                    "Distance",
                    ReadMappingReportIdentifiers.PAIRED_DISTANCE_DISTR));
            elements.add(pairedEndsElement);
        }
        activity.checkStop();
        activity.setProgress(1.0);
        return elements;
    }

    @Override
    protected Report createReport(final List<ReportElement> elements) throws InterruptedException
    {
        // Builds the report without the identifier or sample report that the two-argument form
        // supplies.
        final Report report = new SimpleReport(elements, "mapper_report_editor");
        // The name is set inside a no-undo block so the rename is not recorded as an undoable
        // edit.
        report.startNoUndoBlock();
        // The name is derived from baseName with the "Mapping report" tag through
        // AlgoOutputNamingTools.
        report.setName(AlgoOutputNamingTools.createRetaggedName(this.baseName, "Mapping report"));
        report.endNoUndoBlock();
        this.setProgress(1.0);
        return report;
    }

    public Report createReport(Activity pm, SampleReport sampleReport) throws InterruptedException
    {
        // Must come before createReportElements, which reads the activity through getActivity for
        // its progress and stop calls.
        setActivity(pm);
        
        // createReportElements is called directly here, so this path skips the list-based
        // createReport override.
        Report report = new SimpleReport(this.reportIdentifier, this.createReportElements(), "mapper_report_editor", null, sampleReport);
        report.startNoUndoBlock();
        report.setName(AlgoOutputNamingTools.createRetaggedName(this.baseName, "Mapping report"));
        report.endNoUndoBlock();
        this.setProgress(1.0);
        
        return report;
    }
    
    /**
     * Builds the summary table row by row; each table row gets a matching entry in rowIdentifiers,
     * and each row has six cells in the same order as columnNames and columnIdentifiers.
     */
    private final ReportElement getSummaryElement(final ReadMappingStats stats, final String referenceDescription)
    {
        final List<String> columnNames = List.of("",
                                                          "Count",
                                                          "Percentage of reads (%)",
                                                          "Average length",
                                                          "Number of bases",
                                                          "Percentage of bases (%)");
        /* Maps to the column names. */
        final List<ReportTableColumnIdentifier> columnIdentifiers = List.of(
                ReadMappingReportIdentifiers.NAME,
                ReadMappingReportIdentifiers.COUNT,
                ReadMappingReportIdentifiers.READS_PERCENTAGE,
                ReadMappingReportIdentifiers.AVERAGE_LENGTH,
                ReadMappingReportIdentifiers.BASES,
                ReadMappingReportIdentifiers.BASES_PERCENTAGE
        );
        // Rows and row identifiers are appended in step, so table.get(i) always belongs to
        // rowIdentifiers.get(i).
        final List<List<Object>> table = new ArrayList<>();
        final List<ReportTableRowIdentifier> rowIdentifiers = new ArrayList<>();

        //There needs to be an entry here for each of the column names:
        final long totalReadCount = stats.getReadLengths().getCummulativeCount();
        // All percentages below divide by these totals, so every percentage is relative to all
        // input reads and bases.
        final long totalBaseCount = stats.getReadLengths().getSum();

        //ReferenceItem
        table.add(List.of(referenceDescription,
                                  stats.getReferenceLengths().getCummulativeCount(),
                                  NullType.DOUBLE,
                                  stats.getReferenceLengths().getAverage(),
                                  stats.getReferenceLengths().getSum(),
                                  NullType.DOUBLE
        ));
        // The reference row has no percentages; NullType.DOUBLE cells render as "-".
        rowIdentifiers.add(ReadMappingReportIdentifiers.REFERENCE);

        //Mapped reads
        final long mappedReadCount = stats.getTotalMappedLengths().getCummulativeCount();
        // Average length falls back to NullType.DOUBLE when nothing was mapped, so an empty
        // distribution's average is never shown.
        final long mappedBaseCount = stats.getTotalMappedLengths().getSum();
        table.add(List.of("Mapped reads",
                                  mappedReadCount,
                                  percentage(mappedReadCount, totalReadCount),
                                  mappedReadCount > 0 ?  stats.getTotalMappedLengths().getAverage() : NullType.DOUBLE,
                                  mappedBaseCount,
                                  percentage(mappedBaseCount, totalBaseCount))
                        );
        rowIdentifiers.add(ReadMappingReportIdentifiers.MAPPED_READS);

        //Not Mapped reads
        final long unmappedReadCount = stats.getUnmappedReadLengths().getCummulativeCount();
        // With no unmapped reads the row uses literal zeros, so its percentages show 0.0 rather
        // than the "-" that percentage() would give for a zero subset.
        if (unmappedReadCount == 0)
        {
            table.add(List.of("Not mapped reads", 0, 0d, NullType.DOUBLE, 0, 0d));
        }
        else
        {
            final long unmappedBaseCount = stats.getUnmappedReadLengths().getSum();
            table.add(List.of
            (
                    "Not mapped reads",
                    unmappedReadCount,
                    percentage(unmappedReadCount, totalReadCount),
                    stats.getUnmappedReadLengths().getAverage(),
                    unmappedBaseCount,
                    percentage(unmappedBaseCount, totalBaseCount)
            ));
        }
        rowIdentifiers.add(ReadMappingReportIdentifiers.NOT_MAPPED_READS);

        // PAIRED and MIXED input both get the two pair rows; SINGLE input skips them entirely.
        if (this.inputReadType != ReadMappingInputReadType.SINGLE)
        {
            //For paired
            final long pairedReadsCount = stats.getMappedPairedReadLengths().getCummulativeCount();
            final long pairedBasesCount = stats.getMappedPairedReadLengths().getSum();
            if (pairedReadsCount > 0)
            {
                table.add(List.of("Reads in pairs",
                                          pairedReadsCount,
                                          percentage(pairedReadsCount, totalReadCount),
                                          stats.getPairedDistances().getAverage(),
                                          pairedBasesCount,
                                          percentage(pairedBasesCount, totalBaseCount))
                        );
            }
            else
            {
                // The "(*)" marker points to the footnote added by getDistributionElements for the
                // same zero-pair case.
                table.add(List.of("Reads in pairs (*)", 0, "-", "-", 0, "-"));
            }
            rowIdentifiers.add(ReadMappingReportIdentifiers.READS_IN_PAIRS);

            //For broken paired
            final long brokenReadCount = stats.getMappedBrokenReadLengths().getCummulativeCount();
            final long brokenBasesCount = stats.getMappedBrokenReadLengths().getSum();
            if (brokenReadCount > 0)
            {
                table.add(List.of(
                        "Broken paired reads",
                        brokenReadCount,
                        percentage(brokenReadCount, totalReadCount),
                        stats.getMappedBrokenReadLengths().getAverage(),
                        brokenBasesCount,
                        percentage(brokenBasesCount, totalBaseCount)
                        )
                );
            }
            else
            {
                // Zero broken pairs give "-" string cells instead of numbers for the percentage
                // and average columns.
                table.add(List.of("Broken paired reads", 0, "-", "-", 0, "-"));
            }
            rowIdentifiers.add(ReadMappingReportIdentifiers.BROKEN_PAIRED_READS);
        }

        //Totals
        table.add(List.of(
                "Total reads",
                totalReadCount,
                100d,
                totalReadCount > 0 ? stats.getReadLengths().getAverage() : NullType.DOUBLE,
                totalBaseCount,
                100d
                )
        );
        // The total row always shows 100 for both percentages, even when there are no reads.
        rowIdentifiers.add(ReadMappingReportIdentifiers.TOTAL_READS);

        // Nulls show as "-" and NaN as "NaN", so any NullType cell from percentage() or the
        // averages prints as a dash.
        return ReportStructuredTableElement.builder(ReadMappingReportIdentifiers.SUMMARY, table)
                .withColumnNames(columnNames)
                .withColumnIdentifiers(columnIdentifiers)
                .withRowIdentifiers(rowIdentifiers)
                .withNullRepresentation("-")
                .withNaNRepresentation("NaN").build();
    }

    /**
     * Helper method to create a percentage value
     * 
     * @param subset       The subset of the whole
     * @param total        The total
     * @return             The percentage value
     */
    private static final Object percentage(long subset, long total)
    {
        // A zero subset returns a null cell instead of 0.0; otherwise, for example, 250 mapped of
        // 1000 total reads gives 100.0 * 250 / 1000 = 25.0.
        return subset == 0 ? NullType.DOUBLE : 100.0d*(double) subset/(double) total;
    }
    
    private static final ReportElement createDistributionElement(final ApplicationContext context, 
                                                         final FrequencyDistribution frequency, 
                                                         final String firstColumn, 
                                                         final ReportElementIdentifier identifier)
    {         
        // Only two or more distinct values get a histogram; a single value, or an empty
        // distribution, becomes a small element-and-count table.
        if (frequency.elementSet().size() > 1)
        {
            // firstColumn becomes the plot title, and the axis titles are fixed as "Basepairs" and
            // "Number of reads".
            final Plot plot = createHistogram(context, frequency, firstColumn, "Basepairs", "Number of reads");
            
            return new ReportGraphicsElement(identifier, plot);
        }
        else
        {            
            final List<String> columnNames = List.of(firstColumn, "Count");
            final List<List<Object>> table = new ArrayList<>();
            // One row per distinct element with its count, so for a single-valued distribution the
            // table has exactly one row.
            for (FrequencyDistribution.Entry entry : frequency)
            {
                table.add(List.of(entry.getElement(), entry.getCount()));
            }
            /* Identifiers need to match the names above */
            final List<ReportTableColumnIdentifier> columnIdentifiers = List.of(
                    ReadMappingReportIdentifiers.LENGTH,
                    ReadMappingReportIdentifiers.COUNT
                    );
            // The column identifiers are LENGTH and COUNT whatever firstColumn says, including for
            // the pair-distance section.
            return ReportStructuredTableElement.builder(identifier, table)
                    .withColumnNames(columnNames)
                    .withColumnIdentifiers(columnIdentifiers)
                    .withNullRepresentation("-")
                    .withNaNRepresentation("NaN").build();
        }
    }

    private static Plot createHistogram(final ApplicationContext context,
                                        final FrequencyDistribution fd,
                                        final String title,
                                        final String xTitle,
                                        final String yTitle)
    {    
        final FunctionPlot plot = new FunctionPlotImpl(title);
        // Name, histogram mode, data and history are all set inside one no-undo block, so none of
        // the setup is recorded as an undoable edit.
        plot.startNoUndoBlock();
        plot.setName(title);
        plot.setHistogram(true);
        // Builds the histogram data series from the frequency distribution using ID_VALUATOR, with
        // the series named "Read count" and the given axis titles.
        final DataSeries data = DataSeriesTools.getHistogramDataSeriesFor(fd, 100,
                DataSeriesTools.ID_VALUATOR, "Read count", xTitle, yTitle, true);
        plot.addData(data);
        // Records in the plot's history that it was created, tied to the application context.
        final HistoryEntry entry = new HistoryEntry(title+" plot created", context);
        plot.addHistory(entry);
        plot.endNoUndoBlock();
        return plot;
    }
}
