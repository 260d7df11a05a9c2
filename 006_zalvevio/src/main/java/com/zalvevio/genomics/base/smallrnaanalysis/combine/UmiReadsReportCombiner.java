/*
 * Gathers per-sample UMI statistics from miRNA UMI Reads report tables and builds one combined
 * "UMI Statistics" section from them. doVisitTableElement picks a handler by the table's tag. Each
 * handler reads named rows from a two-column caption/value table and stores the values in the
 * UmiStatistics entry for the sample the base traversal reports as current. The three handlers can
 * see different tables of the same sample in any order, because they share one lazily created
 * entry per sample. createUmiSection should run after traversal; it turns the map into a table
 * with one row per sample, sorted by sample.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.combine;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.smallrnaanalysis.CombineReportUtils;
import com.zalvevio.api.genomics.base.smallrnaanalysis.MicroRnaUmiReadsReportConstants;
import com.zalvevio.api.genomics.base.smallrnaanalysis.UnexpectedTableStructureException;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Report combiner for the miRNA UMI Reads analysis
 */
public class UmiReadsReportCombiner
        extends TableTraversingReportCombiner
{
    /**
     * Holds one entry per sample that had at least one recognized table. A field stays null when
     * that sample's source table was never visited, and it then prints as "-".
     */
    private final Map<SampleIdentifier,UmiStatistics> sampleIdentifierToUmiStatistics = new HashMap<SampleIdentifier, UmiStatistics>();

    /**
     * The same three formatters parse incoming cell text and format outgoing cells, so reading and
     * writing follow the same conventions.
     */
    private final NumberFormat integerFormat = NumberFormat.getIntegerInstance();
    private final NumberFormat percentageFormat = MicroRnaUmiReadsReportConstants.getPercentageFormatter();
    private final NumberFormat doubleFormat = MicroRnaUmiReadsReportConstants.getDoubleFormatter();

    /**
     * Fixes both fraction-digit limits at two, so 12.5 prints as "12.50" and 3.14159 as "3.14".
     */
    public UmiReadsReportCombiner(SampleIdentifierCollector sampleIdentifierCollector, UnexpectedReportStructureCallback unexpectedReportStructureCallback) {
        super(sampleIdentifierCollector, unexpectedReportStructureCallback);
        percentageFormat.setMinimumFractionDigits(2);
        percentageFormat.setMaximumFractionDigits(2);
        doubleFormat.setMaximumFractionDigits(2);
        doubleFormat.setMinimumFractionDigits(2);
    }

    @Override
    protected void doVisitTableElement(ReportTableElement reportTableElement,
                                       String[] columnNames,
                                       int rowCount,
                                       String caption) throws UnexpectedTableStructureException
    {
        // Only exact tag matches are handled, spelling included; tables with any other tag are
        // ignored without error.
        String tag = CombineReportUtils.getTag(reportTableElement);
        if ("miRNA UMI Reads Summmary".equals(tag)) {
            doVisitSummaryTable(reportTableElement);
        } else if ("miRNA UMI Reads Group Summmary".equals(tag)) {
            doVisitGroupSummaryTable(reportTableElement);
        } else if ("miRNA UMI Reads Read Quality".equals(tag)) {
            doVisitQualityTable(reportTableElement);
        }
    }

    /**
     * With no recorded sample, a text note takes the place of the table, so the section always has
     * one child element.
     */
    public ReportElement createUmiSection() {
        ReportCompositeElement umiStatisticsReportElement = new ReportCompositeElement();
        umiStatisticsReportElement.setCaption("UMI Statistics");
        if (sampleIdentifierToUmiStatistics.size() > 0) {
            String[] columnNames = {"Sample",
                    "UMI groups",
                    "Minimum UMI group size",
                    "Maximum UMI group size",
                    "Average UMI group size",
                    "% of groups that are singletons",
                    "Average Q score for UMI reads"
            };

            List<SampleIdentifier> samples = new ArrayList<SampleIdentifier>(sampleIdentifierToUmiStatistics.keySet());
            // Sorting uses the natural ordering of SampleIdentifier, which makes the row order
            // independent of HashMap iteration order.
            Collections.sort(samples);
            String[][] rows = new String[samples.size()][columnNames.length];
            for (int i = 0; i < samples.size(); i++) {
                SampleIdentifier sample = samples.get(i);
                UmiStatistics stats = sampleIdentifierToUmiStatistics.get(sample);
                rows[i][0] = sample.getForDisplay();
                rows[i][1] = tryFormat(stats.getUmiGroupCount(), integerFormat);
                rows[i][2] = tryFormat(stats.getMinimumUmiGroupSize(), integerFormat);
                rows[i][3] = tryFormat(stats.getMaximumUmiGroupSize(), integerFormat);
                // The average was stored as an int when parsed, so it prints as a whole number
                // here.
                rows[i][4] = tryFormat(stats.getAverageUmiGroupSize(), integerFormat);
                rows[i][5] = tryFormat(stats.getSingletonPercentage(), percentageFormat);
                rows[i][6] = tryFormat(stats.getAvgQ(), doubleFormat);
            }
            ClcReportTableModel tableModel = new ClcReportTableModel(columnNames, rows);
            ReportTableElement tableElement = new ReportTableElement(tableModel);
            umiStatisticsReportElement.addReportElement(tableElement);
        } else {
            umiStatisticsReportElement.addReportElement(new ReportTextElement("No UMI read creation information included."));
        }
        return umiStatisticsReportElement;
    }

    /**
     * All four rows are parsed before the entry is fetched, so a missing or unparsable row throws
     * before anything is stored for this table.
     */
    private void doVisitSummaryTable(ReportTableElement reportTableElement) throws UnexpectedTableStructureException
    {
        int umiGroupCount = getIntegerContentsOfRow(reportTableElement, "UMI groups");
        int minimumUmiGroupSize = getIntegerContentsOfRow(reportTableElement, "Minimum UMI group size");
        int maximumUmiGroupSize = getIntegerContentsOfRow(reportTableElement, "Maximum UMI group size");
        // integerFormat parses integers only, so a cell "3.7" stops at the decimal point and
        // yields 3.
        int averageUmiGroupSize = getIntegerContentsOfRow(reportTableElement, "Average UMI group size");

        UmiStatistics stats = getOrCreateUmiStatistics();
        stats.setUmiGroupCount(umiGroupCount);
        stats.setMinimumUmiGroupSize(minimumUmiGroupSize);
        stats.setMaximumUmiGroupSize(maximumUmiGroupSize);
        stats.setAverageUmiGroupSize(averageUmiGroupSize);
    }

    private void doVisitGroupSummaryTable(ReportTableElement reportTableElement) throws UnexpectedTableStructureException
    {
        double singletonPercentage = getPercentageContentsOfRow(reportTableElement, "% of groups that are singletons");

        UmiStatistics stats = getOrCreateUmiStatistics();
        stats.setSingletonPercentage(singletonPercentage);
    }

    private void doVisitQualityTable(ReportTableElement reportTableElement) throws UnexpectedTableStructureException
    {
        double avgQ = getDoubleContentsOfRow(reportTableElement, "Average Q score for UMI reads");

        UmiStatistics stats = getOrCreateUmiStatistics();
        stats.setAvgQ(avgQ);
    }

    /**
     * A null value means the statistic was never read for that sample, and it shows as "-" instead
     * of a number.
     */
    private static String tryFormat(Number number, NumberFormat formatter) {
        if (number != null) {
            return formatter.format(number.doubleValue());
        } else {
            return "-";
        }
    }

    /**
     * Entries are keyed by the current sample, so the summary, group-summary and quality tables of
     * one sample all update the same object.
     */
    private UmiStatistics getOrCreateUmiStatistics() {
        SampleIdentifier sampleIdentifier = getCurrentSampleIdentifier();
        UmiStatistics stats = sampleIdentifierToUmiStatistics.get(sampleIdentifier);
        if (stats == null) {
            stats = new UmiStatistics();
            sampleIdentifierToUmiStatistics.put(sampleIdentifier, stats);
        }
        return stats;
    }

    /**
     * NumberFormat.parse(String) reads from the start of the text and ignores trailing characters;
     * only text with no leading number raises ParseException, which is rethrown with the row
     * caption and raw value.
     */
    private int getIntegerContentsOfRow(ReportTableElement reportTableElement, String rowCaption)
            throws UnexpectedTableStructureException
    {
        String value = getContentsOfRow(reportTableElement, rowCaption);
        try {
            return integerFormat.parse(value).intValue();
        } catch (ParseException e) {
            throw new UnexpectedTableStructureException("Failed to parse value of '" + rowCaption + "': " + value, e);
        }
    }

    /**
     * Which percentage texts are accepted depends on the formatter supplied by
     * MicroRnaUmiReadsReportConstants; rejected text is rethrown as a table-structure error.
     */
    private double getPercentageContentsOfRow(ReportTableElement reportTableElement, String rowCaption)
            throws UnexpectedTableStructureException
    {
        String value = getContentsOfRow(reportTableElement, rowCaption);
        try {
            return percentageFormat.parse(value).doubleValue();
        } catch (ParseException e) {
            throw new UnexpectedTableStructureException("Failed to parse percentage value of '" + rowCaption + "': " + value, e);
        }
    }

    private double getDoubleContentsOfRow(ReportTableElement reportTableElement, String rowCaption)
            throws UnexpectedTableStructureException
    {
        String value = getContentsOfRow(reportTableElement, rowCaption);
        try {
            return doubleFormat.parse(value).doubleValue();
        } catch (ParseException e) {
            throw new UnexpectedTableStructureException("Failed to parse double value of '" + rowCaption + "': " + value, e);
        }
    }

    /**
     * Requires exactly two columns, caption first and value second. It scans rows top to bottom
     * and returns the value of the first exact caption match, so later duplicate captions are
     * ignored.
     */
    private String getContentsOfRow(ReportTableElement reportTableElement, String rowCaption)
            throws UnexpectedTableStructureException
    {
        ClcReportTableModel tableModel = reportTableElement.getTable();
        int columnCount = tableModel.getColumnCount();
        if (columnCount != 2) {
            throw new UnexpectedTableStructureException("Expected two columns, got " + columnCount + " in " + CombineReportUtils.getTag(reportTableElement));
        }
        int captionColumnIndex = 0;
        int valueColumnIndex = 1;
        int rowCount = tableModel.getRowCount();
        // The captions seen so far are kept only for the error message, which lists every caption
        // when no row matches.
        Collection<String> captions = new ArrayList<String>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            String curCaption = tableModel.getValueAt(i, captionColumnIndex);
            captions.add(curCaption);
            if (rowCaption.equals(curCaption)) {
                String value = tableModel.getValueAt(i, valueColumnIndex);
                return value;
            }
        }
        throw new UnexpectedTableStructureException("Failed to find row for " + rowCaption + ", got " + captions);
    }

    /**
     * Boxed fields let null mean "not reported", while the setters take primitives, so a value
     * that was read can never be null.
     */
    private static class UmiStatistics {
        private Integer umiGroupCount;
        private Integer minimumUmiGroupSize;
        private Integer maximumUmiGroupSize;
        private Integer averageUmiGroupSize;
        private Double singletonPercentage;
        private Double avgQ;

        public Integer getUmiGroupCount() {
            return umiGroupCount;
        }

        public void setUmiGroupCount(int umiGroupCount) {
            this.umiGroupCount = umiGroupCount;
        }

        public Integer getMinimumUmiGroupSize() {
            return minimumUmiGroupSize;
        }

        public void setMinimumUmiGroupSize(int minimumUmiGroupSize) {
            this.minimumUmiGroupSize = minimumUmiGroupSize;
        }

        public Integer getMaximumUmiGroupSize() {
            return maximumUmiGroupSize;
        }

        public void setMaximumUmiGroupSize(int maximumUmiGroupSize) {
            this.maximumUmiGroupSize = maximumUmiGroupSize;
        }

        public Integer getAverageUmiGroupSize() {
            return averageUmiGroupSize;
        }

        public void setAverageUmiGroupSize(int averageUmiGroupSize) {
            this.averageUmiGroupSize = averageUmiGroupSize;
        }

        public Double getSingletonPercentage() {
            return singletonPercentage;
        }

        public void setSingletonPercentage(double singletonPercentage) {
            this.singletonPercentage = singletonPercentage;
        }

        public Double getAvgQ() {
            return avgQ;
        }

        public void setAvgQ(double avgQ) {
            this.avgQ = avgQ;
        }
    }
}
