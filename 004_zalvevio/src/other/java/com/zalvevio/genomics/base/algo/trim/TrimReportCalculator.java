/*
 * Builds the trim report from a front page, a per-input summary of read counts and average
 * lengths, a read-length histogram, the settings text and a per-step details table. When
 * read-through statistics are set, three things are added: the settings gain a line about
 * automatic adapter removal, the details may get a notice, and the read-through elements are
 * appended last. getTrimSummary and getDetailedTrimResults turn the input objects and trim
 * statistics they receive into structured tables.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.report.ReportCalculator;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.algo.trim.AbstractTrimReportCalculator;
import com.zalvevio.api.genomics.base.algo.trim.TrimStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TrimReportCalculator
extends AbstractTrimReportCalculator
implements ReportCalculator {
    /**
     * Null until setReadThroughStatistics is called; a value switches on each read-through
     * addition in this report.
     */
    private ReadThroughTrimStatistics readThroughStatistics;

    TrimReportCalculator(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    /**
     * Uses the same element list as the plain report, tagged with the trim report identifier and
     * linked to the sample report with the user comment.
     */
    public Report buildSampleReport(SampleReport sampleReport, String userComment) throws InterruptedException {
        return new SimpleReport(TrimReportIdentifiers.TRIM_REPORT, this.createReportElements(), userComment, null, sampleReport);
    }

    @Override
    protected Report createReport(List<ReportElement> reportElements) throws InterruptedException {
        return new SimpleReport(reportElements, null);
    }

    @Override
    protected List<ReportElement> createReportElements() throws InterruptedException {
        ArrayList<ReportElement> reportElements = new ArrayList<ReportElement>();
        reportElements.addAll(this.createFrontPageElements());
        reportElements.add(this.createTrimSummary());
        reportElements.add(this.createReadLengthHistogram(TrimReportIdentifiers.READ_LENGTH_ELEMENT));
        reportElements.add(this.createTrimSettings());
        ReportElement detailedResults = this.createDetailedTrimResults();
        reportElements.add(detailedResults);
        // Without read-through statistics, the report ends with the detailed results.
        if (this.readThroughStatistics == null) {
            return reportElements;
        }
        // The notice is added only when the details element is a ReportCompositeElement; for other
        // element types the read-through section is still appended without it.
        if (detailedResults instanceof ReportCompositeElement) {
            ReportCompositeElement elem = (ReportCompositeElement)detailedResults;
            ReportTextElement notice = new ReportTextElement("Notice: Automatic adapter read-through statistics are found in the next section.");
            elem.addReportElement(notice);
        }
        reportElements.addAll(this.readThroughStatistics.createReport());
        return reportElements;
    }

    @Override
    public ReportElement createTrimSettings() {
        // Stays null without read-through statistics, and the base method then gets an empty
        // string.
        String addString = null;
        if (this.readThroughStatistics != null) {
            addString = "\u2022 Automatic removal of read-through adapter sequences." + Platform.getLineSeparator();
        }
        return super.createTrimSettings(addString != null ? addString : "");
    }

    @Override
    protected ReportElement getTrimSummary(List<AbstractTrimReportCalculator.InputObject> inputObjects) {
        ArrayList rows = new ArrayList();
        FrequencyDistribution fdTotalPre = new FrequencyDistribution();
        FrequencyDistribution fdTotalPost = new FrequencyDistribution();
        for (AbstractTrimReportCalculator.InputObject obj : inputObjects) {
            long preCount = obj.getFdPre().getCummulativeCount();
            long postCount = obj.getFdPost().getCummulativeCount();
            // Ratio of reads kept, 0 when either count is 0; for example, 1000 before and 950
            // after give 0.95, shown as 95.0 in the percentage column.
            double ratio = preCount == 0L || postCount == 0L ? 0.0 : (double)postCount / (double)preCount;
            // Cell order must match columnNames and columnIds below.
            rows.add(Arrays.asList(obj.getName(), preCount, obj.getFdPre().getAverage(), postCount, ratio * 100.0, obj.getFdPost().getAverage()));
            // The totals take every input's distribution, but the returned table has no row that
            // uses them.
            fdTotalPre.addAll(obj.getFdPre());
            fdTotalPost.addAll(obj.getFdPost());
        }
        List columnNames = Arrays.asList("Name", "Number of reads", "Avg.length", "Number of reads after trim", "Percentage trimmed (%)", "Avg.length after trim");
        // The name column carries no identifier, hence the leading null.
        List columnIds = Arrays.asList(null, TrimReportIdentifiers.NUMBER_OF_READS_COLUMN, TrimReportIdentifiers.LENGTH_COLUMN, TrimReportIdentifiers.NUMBER_OF_READS_AFTER_TRIM_COLUMN, TrimReportIdentifiers.PERCENTAGE_TRIMMED_COLUMN, TrimReportIdentifiers.LENGTH_AFTER_TRIM_COLUMN);
        // Pattern 0.0# shows doubles with one or two decimals, so 95 prints as 95.0 and 95.256 as
        // 95.26.
        Map formatPatterns = Collections.singletonMap(Double.class, "0.0#");
        return ReportStructuredTableElement.builder(TrimReportIdentifiers.SUMMARY, rows).withColumnNames(columnNames).withColumnIdentifiers(columnIds).withFormatPatterns(formatPatterns).withNullRepresentation("-").withNaNRepresentation("-").build();
    }

    @Override
    protected ReportElement getDetailedTrimResults(TrimStatistics trimStatistics) {
        List shortDescription = trimStatistics.getShortDescription();
        // With no trim steps there is no details table, and null is returned.
        if (shortDescription.size() <= 0) {
            return null;
        }
        ArrayList<ReportTableRowIdentifier> rowIds = new ArrayList<ReportTableRowIdentifier>();
        ArrayList rows = new ArrayList();
        for (String description : (List<String>)shortDescription) {
            // Only the first three counters are read: stats[0] fills the last column, stats[1] the
            // No trim column and stats[2] the Trimmed column. Input reads is their sum, so 10, 80
            // and 110 give 200.
            long[] stats = trimStatistics.getStatistics(description);
            long numbNoTrim = stats[0];
            long numbInput = stats[0] + stats[1] + stats[2];
            long numbExact = stats[1];
            long numbTrimmed = stats[2];
            rows.add(Arrays.asList(description, numbInput, numbExact, numbTrimmed, numbNoTrim));
            // Each row is identified by its description text.
            rowIds.add(new ReportTableRowIdentifier(description));
        }
        List columnNames = Arrays.asList("Trim", "Input reads", "No trim", "Trimmed", "Nothing left or Discarded");
        List<ReportTableColumnIdentifier> columnIds = Arrays.asList(TrimReportIdentifiers.TRIM_COLUMN, TrimReportIdentifiers.NUMBER_OF_READS_COLUMN, TrimReportIdentifiers.NO_TRIM_COLUMN, TrimReportIdentifiers.TRIMMED_COLUMN, TrimReportIdentifiers.DISCARDED_COLUMN);
        return ReportStructuredTableElement.builder(TrimReportIdentifiers.DETAILS_ELEMENT, rows).withColumnNames(columnNames).withColumnIdentifiers(columnIds).withRowIdentifiers(rowIds).withNullRepresentation("-").withNaNRepresentation("-").build();
    }

    void setReadThroughStatistics(ReadThroughTrimStatistics statistics) {
        this.readThroughStatistics = statistics;
    }
}
