/*
 * Builds the "Trim Reads" report section from each sample's trim report, split into three
 * subsections: a summary table, a read-length distribution after trimming, and a per-step details
 * table. The TrimSection enum holds each subsection's fixed layout: element identifiers, titles,
 * plot labels and table columns. addValuesFromReport dispatches on the enum to one reader per
 * subsection. The summary reader stores each sample's total input reads in sampleTotals, and the
 * details reader divides by that total, so a sample's SUMMARY has to be added before its DETAILS.
 * getSubsections returns the constants in declaration order, which puts SUMMARY first.
 */
package com.zalvevio.genomics.base.algo.report;

import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.ambiguityElement;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.detailsElement;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.discardedColumn;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.endsElement;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.fixedLengthElement;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.lengthAfterTrimColumn;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.lengthElement;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.linkersElement;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.noTrimColumn;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.numberOfReadsAfterTrimColumn;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.numberOfReadsColumn;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.percentageTrimmedColumn;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.polyElement;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.qualityElement;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.readLengthAfterElement;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.readLengthElement;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.summaryElement;
import static com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers.trimmedColumn;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.api.genomics.base.report.Section;
import com.zalvevio.api.genomics.base.report.SectionBuilder;
import com.zalvevio.api.genomics.base.report.SectionBuilderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.moment.Mean;

public class TrimReadsSectionBuilder extends SectionBuilder {

    /**
     * Each constant describes one subsection. Getters that take an element index look up the
     * per-element lists built in the constructor, while the table columns and Y title are shared
     * by all elements of a constant.
     */
    private enum TrimSection implements Section {
        SUMMARY(
                "Trim summary",
                "summary",
                summaryElement,
                List.of(
                        Pair.of("Reads after trim (%)", numberOfReadsAfterTrimColumn),
                        Pair.of("Reads trimmed (%)", percentageTrimmedColumn),
                        Pair.of("Avg. length after trim", lengthAfterTrimColumn)
                ),
                ""
        ),
        /**
         * A single element with an empty title and X label; its columns come from the shared
         * distribution column set.
         */
        LENGTH(
                "Read length after trimming",
                "read.lengh",
                List.of(List.of(readLengthAfterElement, "", "")),
                SectionBuilderUtils.getDistributionColumns(),
                "Read length"
        ),
        /**
         * These titles are also row names in the details table, because addDetailValues builds
         * ReportTableRowIdentifier from them; renaming a title changes which row is read.
         */
        DETAILS(
                "Detailed trim results",
                "details",
                List.of(
                        List.of(qualityElement, "Trim on quality", "Qual"),
                        List.of(ambiguityElement, "Ambiguity trim", "Ambig"),
                        List.of(polyElement, "Homopolymer trimming", "Homopoly"),
                        List.of(endsElement, "Trim ends", "Ends"),
                        List.of(fixedLengthElement, "Trimmed to a fixed length", "Fixed len"),
                        List.of(linkersElement, "Adapter trimming", "Adapt"),
                        List.of(lengthElement, "Filter on length", "Filter len")
                ),
                List.of(
                        Pair.of("Input (%)", numberOfReadsColumn),
                        Pair.of("No trim (%)", noTrimColumn),
                        Pair.of("Trimmed (%)", trimmedColumn),
                        Pair.of("Nothing left / discarded (%)", discardedColumn)
                ),
                "Reads (%)"
        );

        private final String caption;
        private final String keySuffix;
        /**
         * Number of elements, equal to the size of each of the three per-element lists below.
         */
        private final int elementCount;
        private final List<ReportElementIdentifier> elementIds;
        private final List<String> elementTitles;
        private final List<String> plotXLabels;
        private final List<Pair<String, ReportTableColumnIdentifier>> tableColumns;
        private final String plotYTitle;

        /**
         * Short form for a single-element subsection: wraps the identifier in a three-item entry
         * with an empty title and X label.
         */
        TrimSection(String caption,
                String keySuffix,
                ReportElementIdentifier elementId,
                List<Pair<String, ReportTableColumnIdentifier>> tableColumns,
                String plotYTitle) {
            this(caption, keySuffix, List.of(List.of(elementId, "", "")), tableColumns, plotYTitle);
        }

        /**
         * Each elementData entry must hold exactly three items in the order identifier, title, X
         * label, or IllegalArgumentException is thrown, so a malformed constant fails when the
         * enum is initialized. Titles and labels pass through String.valueOf, so a null item
         * becomes the text "null".
         */
        TrimSection(String caption,
                String keySuffix,
                List<List<Object>> elementData,
                List<Pair<String, ReportTableColumnIdentifier>> tableColumns,
                String plotYTitle) {
            this.caption = caption;
            this.keySuffix = keySuffix;
            this.elementCount = elementData.size();
            this.elementIds = new ArrayList<>();
            this.elementTitles = new ArrayList<>();
            this.plotXLabels = new ArrayList<>();
            for (int i = 0; i < elementCount; i++) {
                List<Object> data = elementData.get(i);
                if (data.size() != 3) {
                    throw new IllegalArgumentException("Expected at exactly 3 elements in the list, but found " + data.size() + " elements");
                }
                // j walks the three positions, and each get(j++) consumes the next item in order.
                int j = 0;
                if (!(data.get(j) instanceof ReportElementIdentifier)) {
                    throw new IllegalArgumentException("Expected to find a ReportElementIdentifier, but got instead " + data.get(j).getClass().getSimpleName());
                }
                elementIds.add((ReportElementIdentifier) data.get(j++));
                elementTitles.add(String.valueOf(data.get(j++)));
                plotXLabels.add(String.valueOf(data.get(j++)));
            }
            this.tableColumns = tableColumns;
            this.plotYTitle = plotYTitle;
        }

        @Override
        public String getCaption() {
            return caption;
        }

        @Override
        public String getKey() {
            // Extends the builder's own key with the constant's suffix, so SUMMARY gives
            // "qiagen.gxwb.trim.reads.section.summary".
            return "qiagen.gxwb.trim.reads.section." + keySuffix;
        }

        @Override
        public int getNumberOfElements() {
            return elementCount;
        }

        @Override
        public boolean couldBePlot(int element) {
            // Ignores the element index: every element of LENGTH and DETAILS may be plotted, and
            // none of SUMMARY.
            return !this.equals(SUMMARY);
        }

        @Override
        public ReportElementIdentifier getElementIdentifier(int element) {
            return elementIds.get(element);
        }

        @Override
        public List<Pair<String, ReportTableColumnIdentifier>> getTableColumns(int element) {
            return tableColumns;
        }

        @Override
        public String getElementTitle(int element) {
            return elementTitles.get(element);
        }

        @Override
        public String getPlotYTitle(int element) {
            return plotYTitle;
        }

        @Override
        public String getPlotXLabel(int element) {
            return plotXLabels.get(element);
        }

        @Override
        public boolean combinePlots() {
            // Only DETAILS draws its seven elements in one combined plot.
            return this.equals(DETAILS);
        }

        @Override
        public List<String> getExplanations(int element, boolean hasReports) {
            // The explanation text is returned only when hasReports is false.
            if (hasReports) {
                return List.of();
            }
            return List.of("Summarizes the percentage of reads.");
        }

        @Override
        public boolean alternateBoxesInCombinedPlot() {
            return true;
        }
    }

    /**
     * Total input reads per sample, written by addSummaryValues and read by addDetailValues; a
     * sample whose summary table was missing gets no entry.
     */
    private Map<SampleIdentifier, Double> sampleTotals = new HashMap<>();

    public TrimReadsSectionBuilder(ReportElementContainerBuilder parentBuilder,
                                   boolean includeSubSections,
                                   boolean hasPlotSize,
                                   boolean hasTableSize) {
        super(parentBuilder, includeSubSections, hasPlotSize, hasTableSize);
    }

    @Override
    public String getCaption() {
        return SectionBuilderUtils.toSentenceCase("Trim Reads");
    }

    @Override
    public String getKey() {
        return "qiagen.gxwb.trim.reads.section";
    }

    /**
     * Sections that are not TrimSection constants are ignored.
     */
    @Override
    protected void addValuesFromReport(SampleIdentifier sampleId, Section section) {
        if (!(section instanceof TrimSection)) {
            return;
        }
        switch ((TrimSection) section) {
        case SUMMARY:
            addSummaryValues(sampleId);
            break;
        case LENGTH:
            addLengthValues(sampleId);
            break;
        case DETAILS:
            addDetailValues(sampleId);
            break;
        }
    }

    /**
     * Weighted arithmetic mean of the lengths with the counts as weights:
     * sum(length*count)/sum(count). Counts [100, 300] with lengths [50, 70] give (5000+21000)/400
     * = 65.
     */
    private Double weightedMean(List<Long> counts, List<Double> lengths) {
        return new Mean().evaluate(
                lengths.stream().mapToDouble(Double::doubleValue).toArray(),
                counts.stream().mapToDouble(Long::doubleValue).toArray()
        );
    }

    /**
     * Writes three columns in the order of SUMMARY's table columns. The first is reads after trim
     * as a percentage of input. The second is the trimmed percentage, averaged with input read
     * counts as weights. The third is the length after trim, averaged with after-trim read counts
     * as weights.
     */
    private void addSummaryValues(SampleIdentifier sampleId) {
        ReportTableQuerying table = ReportQuerying.forReport(sampleId.getReport()).tryForTable(summaryElement);
        int column = 0;
        if (!table.equals(ReportTableQuerying.NULL_INSTANCE)) {
            List<Long> reads = table.getLongColumn(numberOfReadsColumn);
            List<Long> readsAfterTrim = table.getLongColumn(numberOfReadsAfterTrimColumn);
            List<Double> percentage = table.getDecimalColumn(percentageTrimmedColumn);
            List<Double> lengthAfterTrim = table.getDecimalColumn(lengthAfterTrimColumn);

            // The sum is stored even when zero, so addDetailValues still finds an entry for this
            // sample.
            double sumReads = reads.stream().mapToLong(Long::longValue).sum();
            sampleTotals.put(sampleId, sumReads);
            if (sumReads > 0) {
                long sumReadsAfterTrim = readsAfterTrim.stream().mapToLong(Long::longValue).sum();
                // With 1000 input reads and 800 after trim this gives 100*800/1000 = 80.0; the
                // long product is divided by the double sum, so the result is not truncated.
                addValue(sampleId, 100 * sumReadsAfterTrim / sumReads, column++);
                addValue(sampleId, weightedMean(reads, percentage), column++);
                // With no reads left there is nothing to weight the lengths by, so a null double
                // is written instead.
                if (sumReadsAfterTrim > 0) {
                    addValue(sampleId, weightedMean(readsAfterTrim, lengthAfterTrim), column++);
                } else {
                    addValue(sampleId, NullType.DOUBLE, column++);
                }
            }
        }
        // column is still 0 when the table is missing or holds zero input reads; all three columns
        // then get null values, so the row keeps its width.
        if (column == 0) {
            // We must have found an empty report
            addValue(sampleId, NullType.LONG, column++);
            addValue(sampleId, NullType.DOUBLE, column++);
            addValue(sampleId, NullType.DOUBLE, column++);
        }
    }

    /**
     * Takes the read-length plot series named "after trimming" and summarizes its distribution
     * into element 0, the only LENGTH element. If no series has that name, null is passed to the
     * summary helper.
     */
    private void addLengthValues(SampleIdentifier sampleId) {
        List<DataSeries> series = SectionBuilderUtils.getDataSeriesFromPlot(
                ReportQuerying.forReport(sampleId.getReport()),
                readLengthElement
        );
        DataSeries afterTrimSeries = null;
        for (DataSeries dataSeries : series) {
            if (dataSeries.getName().equals("after trimming")) {
                afterTrimSeries = dataSeries;
                break;
            }
        }
        addRow(sampleId, SectionBuilderUtils.getDistributionSummaries(afterTrimSeries), 0);
    }

    private void addDetailValues(SampleIdentifier sampleId) {
        // Total stored by addSummaryValues for this same sample.
        double total = sampleTotals.get(sampleId);
        ReportTableQuerying table = ReportQuerying.forReport(sampleId.getReport()).tryForTable(detailsElement);
        // One row per DETAILS element, each with four counts in the order of DETAILS' table
        // columns.
        for (int iRow = 0; iRow < TrimSection.DETAILS.elementCount; iRow++) {
            String element = TrimSection.DETAILS.elementTitles.get(iRow);
            ReportTableRowIdentifier rowId = new ReportTableRowIdentifier(element);
            int column = 0;
            // Scale passed with each cell, matching the percentage column titles: 1000 input reads
            // give 0.1, so a cell of 250 reads corresponds to 25.
            double factor = 100.0 / total;
            getAndAddValue(sampleId, iRow, column++, factor, table.tryForCell(rowId, numberOfReadsColumn), Long.class);
            getAndAddValue(sampleId, iRow, column++, factor, table.tryForCell(rowId, noTrimColumn), Long.class);
            getAndAddValue(sampleId, iRow, column++, factor, table.tryForCell(rowId, trimmedColumn), Long.class);
            getAndAddValue(sampleId, iRow, column++, factor, table.tryForCell(rowId, discardedColumn), Long.class);
        }
    }

    /**
     * Declaration order of TrimSection: SUMMARY, LENGTH, DETAILS.
     */
    @Override
    public List<Section> getSubsections() {
        return Arrays.stream(TrimSection.values()).collect(Collectors.toList());
    }

}
