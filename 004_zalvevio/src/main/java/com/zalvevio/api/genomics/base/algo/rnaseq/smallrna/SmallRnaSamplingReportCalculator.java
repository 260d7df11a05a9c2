/*
 * Collects per-tag counts from a tag-counting pass and turns them into a small RNA trimming report
 * that ends with a tag count section. Each tag() call adds one distinct tag and its count to
 * running totals. Only when a report was requested does it also add the count to a frequency
 * distribution that later feeds the histograms. createReportElements puts the inherited trim
 * sections together with the tag count description, so all tags must have arrived before the
 * report is built.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.report.ReportCalculator;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsReceiver;
import com.zalvevio.api.genomics.base.algo.trim.AbstractTrimReportCalculator;

import java.util.ArrayList;
import java.util.List;

public class SmallRnaSamplingReportCalculator extends AbstractTrimReportCalculator implements ReportCalculator, TagCountsReceiver
{
    /**
     * Distribution of per-tag counts; it is filled only when useReport is set, so the histograms
     * have data only in that case.
     */
    private final FrequencyDistribution fd;
    private final boolean useReport;
    /**
     * Number of distinct tags seen, raised by one on each tag() call.
     */
    private long totalTag;
    /**
     * Sum of the counts of all tags, that is, the reads that ended up in some tag; it is compared
     * with the total read count to find discarded reads.
     */
    private int totalTagCount;
    private int minimimSamplingCount;
    public SmallRnaSamplingReportCalculator(ApplicationContext applicationContext, boolean createReport, int minimumSamplingCount)
    {
        super(applicationContext);
        this.useReport = createReport;
        this.fd = new FrequencyDistribution();
        this.minimimSamplingCount = minimumSamplingCount;
    }

    protected List<ReportElement> createReportElements() throws InterruptedException
    {
        // Without a report request no elements are built, and callers get null rather than an
        // empty list.
        if (!useReport)
        {
            return null;
        }
        // The order of these calls fixes the section order of the finished report.
        List<ReportElement> elements = new ArrayList<ReportElement>();
        elements.addAll(createFrontPageElements());
        elements.add(createTrimSummary());
        elements.add(createReadLengthHistogram());
        elements.add(createTrimSettings());
        elements.add(createDetailedTrimResults());
        elements.add(createTagCountDescription());
        return elements;
    }


    protected Report createReport(List<ReportElement> reportElements) throws InterruptedException
    {
        return new SimpleReport(reportElements, null);
    }


    protected ReportElement createTagCountDescription()
    {
        ReportCompositeElement result = new ReportCompositeElement();
        result.setCaption("Tag counts");
        StringBuilder text = new StringBuilder();
        text.append("A total of ");
        text.append(StringTools.getCountString(totalTag, "different tag", FORMATTER_INT));
        text.append(" are found, ");
        text.append(StringTools.getCountString(getTotalReadCount(), "sequence", FORMATTER_INT));
        text.append(" are used for tag counting.");
        text.append(Platform.getLineSeparator());
        // Reads not counted in any tag: with 1000 reads and tag counts summing to 940, 60 are
        // reported as discarded; zero or less adds no sentence.
        long discardedSequences = getTotalReadCount() - totalTagCount;
        if (discardedSequences > 0)
        {
            text.append(StringTools.getCountString((discardedSequences), "sequence", FORMATTER_INT));
            text.append(" are discarded, because of minimum sampling count of ");
            text.append(minimimSamplingCount);
            text.append(Platform.getLineSeparator());
        }
        result.addReportElement(new ReportTextElement(text.toString()));

        // Histograms are added only when at least one tag arrived; with no tags the text stands
        // alone.
        if (totalTag > 0)
        {
            ReportCompositeElement frequencies = new ReportCompositeElement();
            frequencies.setCaption("Tag count distribution");
            Plot plot = createHistogram(fd, "Tag count distribution", "Tag count", "Occurrences");
            frequencies.addReportElement(new ReportGraphicsElement(plot));
            result.addReportElement(frequencies);
            // The zoom helper gets the plot, 0.25 and half the length of the first series; a NaN
            // result means no zoomed view is added.
            double goodZoom = CountHistogramZoomTools.getGoodZoom(plot, 0.25, plot.getSeries(0).getLength() / 2);
            if (!Double.isNaN(goodZoom))
            {
                ReportCompositeElement zoomedFrequency = new ReportCompositeElement();
                zoomedFrequency.setCaption("Tag count distribution, zoomed");
                // A second histogram is requested from the same distribution so the preferred Y
                // range can be set on it.
                Plot zoomedPlot = SmallRnaSamplingReportCalculator.this.createHistogram(fd, "Tag count distribution", "Tag count", "Occurrences");
                // The Y axis starts at zero and tops out 25% above the zoom value, so a zoom of 40
                // gives a top of 50 and taller bars are cut off, hence the note below.
                zoomedPlot.setPreferredAxisRangeY(AxisRange.createZeroStartNonEmptyRange(goodZoom * 1.25));
                zoomedFrequency.addReportElement(new ReportGraphicsElement(zoomedPlot));
                result.addReportElement(zoomedFrequency);
                result.addReportElement(new ReportTextElement("Note that some bars extend beyond the plotting area."));
            }
        }
        return result;
    }

    /**
     * Completion, index and cleanup callbacks take no action, because the totals are updated in
     * tag() alone.
     */
    public void allDone()
    {
    }

    public void inputIndex(int i)
    {
    }

    /**
     * Called once per distinct tag with its count i; the byte array is not read here.
     */
    public void tag(byte[] bytes, int i)
    {
        if (useReport)
        {
            fd.add(i);
        }
        ++totalTag;
        totalTagCount += i;
    }

    public void tagDone()
    {
    }

    public void cleanup()
    {
    }


}
