/*
 * Gathers statistics from streamed tag counts and turns them into a report section. Each tag call
 * adds the tag's count to a frequency distribution, increments the number of unique sequences and
 * adds to the total of counted reads, while the other receiver callbacks do nothing.
 * createTagCountReportElement, called after streaming, builds a summary table, a note when reads
 * were discarded, a count histogram and, when CountHistogramZoomTools finds a zoom level, a second
 * histogram with a limited y-axis.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsReceiver;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ReadCounterReportBuilder implements TagCountsReceiver {
    private ApplicationContext context;
    private final FrequencyDistribution fd;
    private final int minimimSamplingCount;
    private final boolean useSpikeIns;
    
    /**
     * Sum of the counts of all tags, which is the number of reads that ended up under some tag.
     */
    private int totalTagCount;
    /**
     * Number of tag calls, which is the number of unique search sequences.
     */
    private long totalTag;
    
    private long readCount;
    
    private final NumberFormat numberFormat = NumberFormat.getIntegerInstance();


    public ReadCounterReportBuilder(ApplicationContext context, long readCount, boolean useSpikeIns, int minimimSamplingCount) {
        this.context = context;
        this.readCount = readCount;
        this.useSpikeIns = useSpikeIns;
        this.minimimSamplingCount = minimimSamplingCount;

        fd = new FrequencyDistribution();
    }

    public ReportElement createTagCountReportElement() {
        ReportCompositeElement element = new ReportCompositeElement();
        element.setCaption("Unique search sequence counts");

        String[] columnNames = {"", ""};
        List<String[]> rows = new ArrayList<String[]>();
        rows.add(new String[]{"Number of reads" + (useSpikeIns ? " (excluding spike-ins)" : ""), numberFormat.format(readCount)});
        rows.add(new String[]{"Unique search sequences found", numberFormat.format(totalTag)});
        // Include note about discarded reads if any
        long discard = readCount - totalTagCount;
        if(discard > 0) {
            rows.add(new String[] {"Reads discarded", numberFormat.format(discard)});
        }

        String[][] table = rows.toArray(new String[rows.size()][]);
        element.addReportElement(new ReportTableElement(new ClcReportTableModel(columnNames, table)));
        if(discard > 0) {
            ReportTextElement discardNote = new ReportTextElement("Reads are discarded due to the minimum supporting count of " + minimimSamplingCount +
                                                                  ", or because they contain 'N' bases.");
            element.addReportElement(discardNote);
        }


        // Create tag count histogram
        if(totalTag > 0) {
            ReportCompositeElement histogramSection = new ReportCompositeElement();
            histogramSection.setCaption("Unique search sequences with a given read count");

            Plot histogram =
                    createHistogram(fd, "Unique search sequence count distribution", "Read counts", "Number of unique search sequences");
            histogramSection.addReportElement(new ReportGraphicsElement(histogram));
            element.addReportElement(histogramSection);

            // Asks for a y-axis limit using 0.25 and half the number of points in the first
            // series; NaN means no zoom level was found.
            double zoom = CountHistogramZoomTools.getGoodZoom(histogram, 0.25, histogram.getSeries(0).getLength() / 2);

            // Add a y-axis zoomed histogram when a zoom level was found
            if(!Double.isNaN(zoom)) {
                ReportCompositeElement zoomSection = new ReportCompositeElement();
                zoomSection.setCaption("Unique search sequences with a given read count (y-axis zoom)");

                // A separate plot built from the same distribution gets the zoomed y-axis, so the
                // full histogram stays unchanged.
                Plot zoomHist =
                        createHistogram(fd, "Unique search sequence count distribution", "Read counts", "Number of unique search sequences");
                // The range starts at zero and adds 25% headroom, so a zoom of 40 gives a y-axis
                // up to 50.
                AxisRange yRange = AxisRange.createZeroStartNonEmptyRange(zoom * 1.25);
                zoomHist.setAxisPropertiesY(PlotAxisProperties.begin().preferredRange(yRange).finish());

                zoomSection.addReportElement(new ReportGraphicsElement(zoomHist));
                element.addReportElement(zoomSection);
                element.addReportElement(new ReportTextElement("Note that some bars extend beyond the plotting area."));
            }
        }

        return element;
    }

    /**
     * Plot edits sit between startNoUndoBlock and endNoUndoBlock, the distribution is turned into
     * histogram data by DataSeriesTools, and a history entry naming the plot is attached.
     */
    protected Plot createHistogram(FrequencyDistribution fd, String title, String xTitle, String yTitle) {
        FunctionPlot plot = new FunctionPlotImpl(title);
        plot.startNoUndoBlock();
        plot.setName(title);

        plot.setHistogram(true);

        DataSeries data = DataSeriesTools.getHistogramDataSeriesFor(fd, 100, DataSeriesTools.ID_VALUATOR, "", xTitle, yTitle);
        plot.addData(data);

        HistoryEntry entry = new HistoryEntry(title + " plot created", context);
        plot.addHistory(entry);

        plot.endNoUndoBlock();
        return plot;
    }

    @Override
    public void allDone() {
    }

    @Override
    public void inputIndex(int index) {
    }

    @Override
    public void tag(byte[] tag, int tagCount) {
        fd.add(tagCount);
        totalTag++;
        totalTagCount += tagCount;

    }

    @Override
    public void tagDone() {

    }

    @Override
    public void cleanup() {
    }
}
