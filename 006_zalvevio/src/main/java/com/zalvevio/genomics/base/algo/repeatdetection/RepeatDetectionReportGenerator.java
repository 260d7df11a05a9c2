/*
 * Builds a two-part report from per-chromosome repeat and variant counts, which are taken from a
 * RepeatDetectionThreadState when the generator is constructed. createReportElements first adds a
 * summary table. The table has one row for each chromosome with at least one variant, plus a total
 * row when more than one such chromosome exists. It then adds a histogram of each chromosome's
 * fraction of variants lying in a repeat or homopolymer region. The histogram is left out when no
 * chromosome has variants. All three arrays are read with the same chromosome index.
 */
package com.zalvevio.genomics.base.algo.repeatdetection;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algorithms.report.AbstractReportCalculator;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Class generating the two Report Elements for this tool. And contains other slight details.
 */
public class RepeatDetectionReportGenerator extends AbstractReportCalculator {

    /**
     * NumberFormat instances are not thread-safe, so each thread gets its own integer formatter;
     * it follows the default locale, so 12345 may print as "12,345".
     */
    private static final ThreadLocal<NumberFormat> NF = ThreadLocal.withInitial(() -> NumberFormat.getIntegerInstance());

    /**
     * Parallel arrays: entry i of each count array belongs to chromosomeNames[i].
     */
    private final int[] numberOfRepeats;
    private final int[] numberOfVariants;
    private final String[] chromosomeNames;
    private final ApplicationContext context;

    /**
     * Keeps the arrays the state returns; in RepeatDetectionThreadState these are its own fields,
     * so counts written after this constructor still show up when the report is built.
     */
    public RepeatDetectionReportGenerator(ApplicationContext context, RepeatDetectionThreadState state) {
        this.context = context;
        numberOfRepeats = state.getNumberOfRepeats();
        numberOfVariants = state.getNumberOfVariants();
        chromosomeNames = state.getChromosomeNames();
    }

    @Override
    protected Report createReport(List<ReportElement> elements) throws InterruptedException {
        return new SimpleReport(new ReportIdentifier("Annotate with Repeat and Homopolymer Information"), elements, "Annotate_with_Repeat_Homopolymer_Information", "ZalveVioHelp");
    }

    @Override
    protected List<ReportElement> createReportElements() throws InterruptedException {

        List<ReportElement> reportElements = new ArrayList<>();

        // The summary is always the first element, and it is added even when there are no
        // variants, in which case it carries only a caption.
        reportElements.add(generateSamplesSummary());

        ReportElement histogram = generateHistogram();
        // Null means no chromosome had variants, so there is nothing to plot and only the summary
        // is returned.
        if (histogram != null) {
            reportElements.add(histogram);
        }

        return reportElements;
    }

    private ReportCompositeElement generateSamplesSummary() {

        String[] columnNames = { "Chromosome",
                "Total variants in a homopolymer or repeat region",
                "Total variants",
                "Fraction of variants in a homopolymer or repeat region" };

        List<String[]> rowList = new ArrayList<>();

        int totalNumberOfRepeats = 0;
        int totalNumberOfVariants = 0;
        int numberOfChromosomesWithVariants = 0;

        // Chromosomes with zero variants are skipped, which also keeps the fraction below from
        // dividing by zero.
        for (int i = 0; i < chromosomeNames.length; i++) {
            if (numberOfVariants[i] > 0) {
                // Example: 3 of 12 variants in repeats gives 0.25, printed as "0.25" with the
                // default locale's decimal separator.
                double fraction =  (double)numberOfRepeats[i] / (double)numberOfVariants[i];
                rowList.add(
                        new String[] {
                                chromosomeNames[i],
                                format(numberOfRepeats[i]),
                                format(numberOfVariants[i]),
                                String.format("%.2f", fraction)
                        }
                );
                totalNumberOfRepeats += numberOfRepeats[i];
                totalNumberOfVariants += numberOfVariants[i];
                numberOfChromosomesWithVariants++;

            }
        }

        // A total row is added only for two or more listed chromosomes, since with one it would
        // repeat that row; e.g. rows 3/12 and 1/8 give Total 4/20 = 0.20.
        if (numberOfChromosomesWithVariants > 1) {

            double fraction =  0.0;
            if (totalNumberOfVariants > 0) {
                fraction = (double)totalNumberOfRepeats / (double)totalNumberOfVariants;
            }

            rowList.add(
                new String[] {
                    "Total",
                    format(totalNumberOfRepeats),
                    format(totalNumberOfVariants),
                    String.format("%.2f", fraction)
                }
            );
        }

        ReportCompositeElement summaryTableElement = new ReportCompositeElement();
        // With no listed chromosomes the element holds just this caption and no table.
        if (numberOfChromosomesWithVariants == 0) {
            summaryTableElement.setCaption("No variants found in any of the chromosomes.");
        }
        else {
            summaryTableElement.setCaption("Variants in homopolymer or repeat regions (chromosomes with no variants not shown)");
            summaryTableElement.addReportElement(new ReportTableElement(new ClcReportTableModel(columnNames, rowList.toArray(new String[rowList.size()][])), "Summary", false));
        }

        return summaryTableElement;

    }

    private ReportCompositeElement generateHistogram() {

        String title = "Fraction of variants in homopolymer or repeat regions (chromosomes with no variants not shown)";

        FunctionPlot plot = new FunctionPlotImpl(title);
        // The plot setup and data addition that follow are grouped inside a no-undo block.
        plot.startNoUndoBlock();
        plot.setName(title);
        plot.setHistogram(true);


        String seriesTitle = "Repeat";
        String xTitle = "Chromosome";
        String yTitle = "Fraction";
        DataSeries data = getRepeatPercentageDataSeries(seriesTitle, xTitle, yTitle);

        if (data == null) {
            return null;
        }

        plot.addData(data);

        HistoryEntry entry = new HistoryEntry(title + " plot created", context);
        plot.addHistory(entry);

        plot.endNoUndoBlock();

        ReportCompositeElement summaryHistogramElement = new ReportCompositeElement();
        summaryHistogramElement.setCaption("Fraction of variants in homopolymer or repeat regions");
        summaryHistogramElement.addReportElement(new ReportGraphicsElement(plot));

        return summaryHistogramElement;
    }

    private DataSeries getRepeatPercentageDataSeries(String title, String xTitle, String yTitle) {

        int numberOfChromosomesWithVariants = 0;
        // The first pass only counts chromosomes with variants, so the x and y arrays below can be
        // sized exactly.
        for (int i = 0; i < chromosomeNames.length; i++) {
            if (numberOfVariants[i] > 0) {
                numberOfChromosomesWithVariants++;
            }
        }

        if (numberOfChromosomesWithVariants == 0) {
            return null;
        }
        
        // x values are 1..n as doubles; with three chromosomes that have variants they are 1.0,
        // 2.0, 3.0.
        double [] xData = IntStream.range(1, numberOfChromosomesWithVariants + 1).asDoubleStream().toArray();
        double [] yData = new double [numberOfChromosomesWithVariants];

        int index = 0;
        for (int i = 0; i < chromosomeNames.length; i++) {
            if (numberOfVariants[i] > 0) {
                // index advances only for kept chromosomes, so yData holds the fractions in
                // chromosome order without gaps, unrounded, unlike the two-decimal table values.
                yData[index] =  (double)numberOfRepeats[i] / numberOfVariants[i];
                index++;
            }
        }

        return new AssociativeDataSeries(title, xTitle, yTitle, xData, yData, chromosomeNames, null);
    }

    private String format(int number) {
        return NF.get().format(number);
    }
}
