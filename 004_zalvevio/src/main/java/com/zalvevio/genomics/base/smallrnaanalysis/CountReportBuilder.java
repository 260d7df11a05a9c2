/*
 * Tallies a stream of tag counts and turns the totals into a report. Each tag() call adds that
 * tag's count to a frequency distribution, raises the unique-sequence total by one and adds the
 * count to the kept-read sum; the other receiver callbacks do nothing. createReport() then
 * compares the kept sum with the caller-supplied total read count and builds a table, an optional
 * discard note and one or two histograms. All tag() calls must come before createReport(), which
 * reads the totals as they stand when it is called.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.algo.rnaseq.smallrna.CountHistogramZoomTools;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsReceiver;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class CountReportBuilder implements TagCountsReceiver
{

    /**
     * Attached to the history entry of every plot this builder creates.
     */
    private ApplicationContext applicationContext;

    private final FrequencyDistribution frequencies;

    /**
     * Used only in the text that explains discarded reads; this class does no filtering itself.
     */
    private final int minimumCount;

    private final boolean spikeInsEnabled;

    /**
     * Sum of the counts passed to tag(), so it holds the reads that ended up in some tag.
     */
    private int keptReadCount;

    private long uniqueSequenceCount;

    /**
     * Supplied by the caller and shown in the table as the read total, whatever tag() later
     * receives.
     */
    private long totalReadCount;

    private final NumberFormat integerFormat = NumberFormat.getIntegerInstance();

    public CountReportBuilder(final ApplicationContext applicationContext, final long totalReadCount,
            final boolean spikeInsEnabled, final int minimumCount)
    {
        this.applicationContext = applicationContext;
        this.totalReadCount = totalReadCount;
        this.spikeInsEnabled = spikeInsEnabled;
        this.minimumCount = minimumCount;
        this.frequencies = new FrequencyDistribution();
    }

    public ReportElement createReport()
    {

        final ReportCompositeElement report = new ReportCompositeElement();
        report.setCaption("Unique search sequence counts");

        final String[] headers = new String[] { "", "" };

        final List<String[]> rowList = new ArrayList<String[]>();

        final String readCountTitle = "Number of reads" + (spikeInsEnabled ? " (excluding spike-ins)" : "");
        final String[] keptReadEntry = new String[] { readCountTitle, integerFormat.format(totalReadCount) };
        rowList.add(keptReadEntry);
        rowList.add(new String[] { "Unique search sequences found", integerFormat.format(uniqueSequenceCount) });

        // Reads the tags did not cover, e.g. 1000 total reads with tags summing to 950 gives 50. A
        // difference of zero or less adds neither the row nor the explanatory text below.
        final long discardedReadCount = totalReadCount - keptReadCount;
        if (discardedReadCount > 0) {
            rowList.add(new String[] { "Reads discarded", integerFormat.format(discardedReadCount) });
        }

        final String[][] rows = rowList.toArray(new String[rowList.size()][]);

        final ReportTableElement table = new ReportTableElement(new ClcReportTableModel(headers, rows));

        report.addReportElement(table);

        if (discardedReadCount > 0) {
            final ReportTextElement textElement = new ReportTextElement(
                    "Reads are discarded due to the minimum supporting count of " + minimumCount
                            + ", or because they contain 'N' bases.");
            report.addReportElement(textElement);
        }

        // Histograms are only built when at least one tag was received, so an empty distribution
        // is never plotted.
        if (uniqueSequenceCount > 0) {
            final ReportCompositeElement plotRep = new ReportCompositeElement();
            plotRep.setCaption("Unique search sequences with a given read count");

            final Plot plot = createHistogramPlot(frequencies, "Unique search sequence count distribution",
                    "Read counts", "Number of unique search sequences");
            final ReportGraphicsElement graphicsElement = new ReportGraphicsElement(plot);
            plotRep.addReportElement(graphicsElement);

            report.addReportElement(plotRep);

            // Asks for a y-limit using 0.25 and half the number of points in the plot's first
            // series; NaN means no zoom is found, and then only the full plot is shown.
            final double orderZeroZoom = CountHistogramZoomTools.getGoodZoom(plot, 0.25, plot.getSeries(0).getLength() / 2);

            if (!Double.isNaN(orderZeroZoom)) {
                // Zoomed version without bars seen at top
                final ReportCompositeElement zoomRepComposite = new ReportCompositeElement();
                zoomRepComposite.setCaption("Unique search sequences with a given read count (y-axis zoom)");

                // A separate plot is built because the y-range is set on it, which leaves the
                // first, full-range plot unchanged.
                final Plot zoomPlot = createHistogramPlot(frequencies, "Unique search sequence count distribution", "Read counts",
                        "Number of unique search sequences");
                // The y-axis starts at zero and runs 25% past the zoom value, e.g. a zoom of 40
                // gives a range up to 50.
                zoomPlot.setPreferredAxisRangeY(AxisRange.createZeroStartNonEmptyRange(orderZeroZoom * 1.25));

                final ReportGraphicsElement zoomGraphicElement = new ReportGraphicsElement(zoomPlot);
                zoomRepComposite.addReportElement(zoomGraphicElement);

                report.addReportElement(zoomRepComposite);

                report.addReportElement(new ReportTextElement("Note that some bars extend beyond the plotting area."));
            }
        }

        return report;
    }

    /**
     * Builds a histogram FunctionPlot from the distribution inside a no-undo block, with an empty
     * series name, the given axis labels and a fixed argument of 100 passed to the series builder.
     * A history entry naming the plot is added before the block is closed.
     */
    protected Plot createHistogramPlot(final FrequencyDistribution frequencyDistribution, final String plotTitle,
            final String xLabel, final String yLabel)
    {

        final FunctionPlot fn = new FunctionPlotImpl(plotTitle);
        fn.startNoUndoBlock();
        fn.setName(plotTitle);
        fn.setHistogram(true);
        fn.addData(DataSeriesTools.getHistogramDataSeriesFor(frequencyDistribution, 100, DataSeriesTools.ID_VALUATOR,
                "", xLabel, yLabel));
        final HistoryEntry he = new HistoryEntry(plotTitle + " plot created", applicationContext);
        fn.addHistory(he);
        fn.endNoUndoBlock();

        return fn;

    }

    @Override
    public void allDone()
    {
    }

    @Override
    public void inputIndex(final int index)
    {

    }

    /**
     * Each call is one unique sequence; the count feeds both the histogram and the kept-read sum
     * used for the discard figure.
     */
    @Override
    public void tag(final byte[] tagBytes, final int count)
    {
        frequencies.add(count);
        uniqueSequenceCount++;
        keptReadCount += count;
    }

    @Override
    public void tagDone()
    {

    }

    @Override
    public void cleanup()
    {
    }
}
